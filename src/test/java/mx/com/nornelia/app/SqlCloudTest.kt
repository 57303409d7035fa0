/*
 * Runs the same queries and batches through the cloud route and the direct route and expects the
 * same results. A connection whose host is an https address goes through the cloud service, and
 * the system property sends that service to the local server. Rows written through the cloud route
 * are read back over the direct connection.
 */
package mx.com.nornelia.app

import mx.com.nornelia.shared.SentenciaRuta
import mx.com.nornelia.shared.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Needs stubs/sql_cloud.py at 127.0.0.2:8089 and the MariaDB of stubs/mariadb.sh at 127.0.0.2:3306. */
class SqlCloudTest {
    private val directa = ConexionMovil("d", "mysql", "127.0.0.2", 3306, "nornelia", "nornelia", "nornelia123")
    /**
     * Differs from directa only in id and host; the https host selects the cloud route.
     */
    private val nube = directa.copy(id = "n", host = "https://nube-caja.example")

    private fun iniciado(c: ConexionMovil): ServidorMovilManager {
        // Set before each manager starts so the cloud route calls the local service.
        System.setProperty("nornelia.cloud.url", "http://127.0.0.2:8089")
        return ServidorMovilManager().also { val ok = it.iniciar(c); assertTrue(it.ultimoErrorConexion, ok) }
    }

    @Test fun consultaLoMismoQueLaRutaDirecta() {
        // Mixes a quoted '%s' and '%' literals with bound %s, so both routes must bind the same
        // placeholders.
        val sql = "SELECT codigo, nombre, linea, DATE_FORMAT('2024-03-05','%d/%m') AS fecha, '%s' AS marca FROM almacen WHERE codigo=%s OR nombre LIKE CONCAT(%s,'%') ORDER BY codigo"
        // Every value is turned to text so the two routes compare equal whatever types each
        // returns.
        fun leer(c: ConexionMovil) = iniciado(c).consultar(sql, listOf("00100", "PAPAS")).map { f -> f.keys.associateWith { f.text(it) } }
        val filas = leer(nube)
        // 00100 matches by code and 00102 by its name starting with PAPAS.
        assertEquals(listOf("00100", "00102"), filas.map { it["codigo"] }); assertEquals("05/03", filas[0]["fecha"])
        assertEquals(leer(directa), filas)
    }

    @Test fun ejecutaYLoteConfirmaTodoONada() {
        val s = iniciado(nube)
        s.ejecutar("DROP TABLE IF EXISTS prueba_nube")
        // A real table, dropped before and in finally, so the direct connection can read what the
        // cloud route wrote.
        s.ejecutar("CREATE TABLE prueba_nube (id INT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(20) UNIQUE) ENGINE=InnoDB")
        try {
            val r = s.ejecutar("INSERT INTO prueba_nube(nombre) VALUES (%s),(%s)", listOf("a", "b"))
            assertEquals(2, r.filas); assertEquals(1L, r.insertID)
            fun alta(nombre: String, error: String) = SentenciaRuta("INSERT INTO prueba_nube(nombre) VALUES (%s)", listOf(nombre), error)
            assertEquals(2, s.ejecutarLoteRuta(listOf(alta("c", "paso c"), alta("d", "paso d"))).filas)
            val e = assertThrows(SqlMovilException::class.java) {
                // "b" already exists, so the batch fails at its second statement and "f" is never
                // applied.
                s.ejecutarLoteRuta(listOf(alta("e", "paso e"), alta("b", "Pedido duplicado"), alta("f", "paso f")))
            }
            assertTrue(e.message, e.message!!.startsWith("Pedido duplicado"))
            // Read over the direct route: neither "e" nor "f" was kept.
            assertEquals(listOf("a", "b", "c", "d"), iniciado(directa).consultar("SELECT nombre FROM prueba_nube ORDER BY id").map { it["nombre"] })
        } finally { s.ejecutar("DROP TABLE IF EXISTS prueba_nube") }
    }
}
