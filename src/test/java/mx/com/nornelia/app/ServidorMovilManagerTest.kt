/*
 * Runs ServidorMovilManager against a real MariaDB. It covers %s parameter binding with awkward
 * text, nulls and literal percent signs, and the shape of the returned rows. It also checks that
 * ejecutarLoteRuta commits every statement or none, that accounts the native client cannot sign in
 * to still work through JDBC, and the message left in ultimoErrorConexion for each kind of
 * connection failure.
 */
package mx.com.nornelia.app

import mx.com.nornelia.shared.SentenciaRuta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Needs the MariaDB of stubs/mariadb.sh at 127.0.0.2:3306. */
class ServidorMovilManagerTest {
    private val cfg = ConexionMovil("t", "mysql", "127.0.0.2", 3306, "nornelia", "nornelia", "nornelia123")

    /**
     * iniciar must return true. On failure its ultimoErrorConexion becomes the assertion message.
     */
    private fun iniciado(c: ConexionMovil = cfg) = ServidorMovilManager().also { assertTrue(it.ultimoErrorConexion, it.iniciar(c)) }

    @Test fun consultaConParametrosComillasYNulos() {
        // Quotes, a backslash, line breaks, NUL and 0x1A test escaping. The embedded %s and ? test
        // that text inside a bound value is never taken as a placeholder.
        val texto = "O'Brien \"x\" \\ \n\r\u0000\u001a %s ?"
        val fila = iniciado().consultar(
            "SELECT %s AS texto, %s AS nulo, %s + 1 AS numero, DATE_FORMAT('2024-03-05','%d/%m') AS fecha, CONCAT(%s,'%') AS patron, x'00ff' AS bin, '?' AS signo",
            listOf(texto, null, 41, "a%"),
        ).single()
        // A null parameter yields a column whose key exists but whose value is null.
        assertEquals(texto, fila["texto"]); assertTrue(fila.containsKey("nulo")); assertNull(fila["nulo"])
        // Looking up "NUMERO" for the alias numero shows that row keys ignore case. 41 + 1 = 42,
        // returned as a Number.
        assertEquals(42L, (fila["NUMERO"] as Number).toLong()); assertEquals("05/03", fila["fecha"])
        // "a%" joined with '%' gives "a%%". Binary values come back as Base64: bytes 00 FF give
        // "AP8=".
        assertEquals("a%%", fila["patron"]); assertEquals("AP8=", fila["bin"]); assertEquals("?", fila["signo"])
    }

    @Test fun ejecutaYLoteConfirmaTodoONada() {
        val s = iniciado()
        s.ejecutar("CREATE TEMPORARY TABLE prueba_movil (id INT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(20) UNIQUE) ENGINE=InnoDB")
        val r = s.ejecutar("INSERT INTO prueba_movil(nombre) VALUES (%s),(%s)", listOf("a", "b"))
        // Two rows inserted, and insertID is the first generated id, 1.
        assertEquals(2, r.filas); assertEquals(1L, r.insertID)
        assertEquals(1, s.ejecutar("UPDATE prueba_movil SET nombre=%s WHERE id=%s", listOf("a", 1)).filas)
        fun alta(nombre: String, error: String) = SentenciaRuta("INSERT INTO prueba_movil(nombre) VALUES (%s)", listOf(nombre), error)
        // filas of a batch is the sum over its statements: 1 + 1 = 2.
        assertEquals(2, s.ejecutarLoteRuta(listOf(alta("c", "paso c"), alta("d", "paso d"))).filas)
        // "b" breaks the UNIQUE index. The exception message starts with that statement's own
        // error text.
        val e = assertThrows(SqlMovilException::class.java) { s.ejecutarLoteRuta(listOf(alta("e", "paso e"), alta("b", "Pedido duplicado"))) }
        assertTrue(e.message, e.message!!.startsWith("Pedido duplicado"))
        // "e" is missing, so the first statement of the failed batch was rolled back too.
        assertEquals(listOf("a", "b", "c", "d"), s.consultar("SELECT nombre FROM prueba_movil ORDER BY id").map { it["nombre"] })
    }

    @Test fun cuentaSinPluginNativoPasaPorJdbc() {
        // The same settings with the nornelia_ed account, plus a native client built directly.
        val ed = cfg.copy(usuario = "nornelia_ed"); val nativo = MySqlAndroidClient(TransporteSqlAndroid())
        // The native client returns rows as a JSON array text.
        assertEquals("[{\"n\":1}]", nativo.execute(cfg.json().toString(), "SELECT 1 AS n", "[]", false))
        val e = assertThrows(Exception::class.java) { nativo.execute(ed.json().toString(), "SELECT 1", "[]", false) }
        assertTrue(e.message, "autenticación SQL no compatible" in e.message!!)
        // The manager still reaches the server with that account by going through JDBC.
        assertEquals("ok", iniciado(ed).consultar("SELECT %s AS r", listOf("ok")).single()["r"])
    }

    @Test fun fallosDeConexionConMensajePropio() {
        fun fallo(c: ConexionMovil) = ServidorMovilManager().run { assertFalse(iniciar(c)); ultimoErrorConexion }
        assertTrue(fallo(cfg.copy(clave = "mala")).contains("MySQL rechazó el acceso"))
        assertTrue(fallo(cfg.copy(baseDatos = "sin_base")).contains("MySQL no encontró la base de datos"))
        assertTrue(fallo(cfg.copy(puerto = 1)).contains("El servidor rechazó la conexión en ese puerto"))
        // A host written as a URL aimed at ::1 gets the message about the phone itself.
        assertTrue(fallo(cfg.copy(host = "mysql://u@[::1]:3306/db")).contains("propio teléfono"))
    }
}
