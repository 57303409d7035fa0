/*
 * Checks that RutaPlanSql.planPedido turns an order, passed as JSON text, into a JSON list of SQL
 * steps. It also checks that the method rejects bad identifiers, context, hash, line counts and
 * client modes with IllegalArgumentException. The pedido fixture is valid, and each test overrides
 * keys with map plus. The rechaza helper also compares the exact message when one is given.
 */
package mx.com.nornelia.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RutaPlanSqlTest {
    /**
     * Builds a 32-character identifier from one character. Lowercase passes, while u('A') is
     * rejected.
     */
    private fun u(c: Char) = c.toString().repeat(32)
    private fun partida(codigo: String) = mapOf("codigo" to codigo, "cantidad" to "2", "precio" to "10.50")
    private val pedido = mapOf(
        "uuid" to u('a'), "dispositivo" to u('b'), "visita" to u('c'), "empresa" to 1, "bodega" to 1, "caja" to 1, "serie" to 1,
        "empleado" to 5, "cliente" to 7, "cliente_temporal" to false, "partidas" to listOf(partida("00001"), partida("00002")),
    )
    /**
     * The default hash is 64 lowercase f characters, and the same length in uppercase F is
     * rejected.
     */
    private fun plan(p: Map<String, Any?>, huella: String = "f".repeat(64)) = RutaPlanSql.planPedido(Json.stringify(p), "1234", huella)
    private fun rechaza(mensaje: String?, p: Map<String, Any?>) =
        assertThrows(IllegalArgumentException::class.java) { plan(p) }.also { if (mensaje != null) assertEquals(mensaje, it.message) }

    @Test fun pedidoValidoDaPasosConUnParametroPorMarcador() {
        val pasos = Json.parse(plan(pedido)).rows()
        // In every step, the number of %s markers must equal the size of parametros, so each
        // placeholder has exactly one value.
        pasos.forEach { assertEquals(text(it, "sql"), Regex("%s").findAll(text(it, "sql")).count(), it["parametros"].let { p -> (p as List<*>).size }) }
        assertTrue(text(pasos.last(), "sql").contains("estado='guardado'"))
        // The fourth step starts its parameters with the order uuid and then the hash.
        assertEquals(listOf(u('a'), "f".repeat(64)), (pasos[3]["parametros"] as List<*>).take(2))
        assertEquals(2, pasos.count { text(it, "sql").startsWith("INSERT INTO ruta_pedido_partidas") })
    }

    @Test fun rechazaIdentificadoresYHuellaInvalidos() {
        rechaza("Identificador de ruta no válido", pedido + ("uuid" to u('A')))
        rechaza("Identificador de ruta no válido", pedido + ("visita" to "1234"))
        rechaza("Contexto de ruta no válido", pedido + ("caja" to 0))
        assertThrows(IllegalArgumentException::class.java) { plan(pedido, "F".repeat(64)) }
    }

    @Test fun rechazaCeroODoscientasUnaPartidasYCodigosRepetidos() {
        rechaza("Agrega de 1 a 200 partidas", pedido + ("partidas" to emptyList<Any>()))
        rechaza("Agrega de 1 a 200 partidas", pedido + ("partidas" to (1..201).map { partida("$it") }))
        // 200 lines is the inclusive limit: 201 fails and exactly 200 passes.
        plan(pedido + ("partidas" to (1..200).map { partida("$it") }))
        rechaza("Hay productos repetidos", pedido + ("partidas" to listOf(partida("00001"), partida("00001"))))
        // A null message means only the exception type is checked for a zero cantidad.
        rechaza(null, pedido + ("partidas" to listOf(partida("00001") + ("cantidad" to "0"))))
    }

    @Test fun rechazaModoDeClienteIncorrecto() {
        // A temporary client needs cliente 0, the flag set and a name. Mixing flag and id, a blank
        // name, or a 251-character name all fail.
        val temporal = pedido + mapOf("cliente" to 0, "cliente_temporal" to true, "nombre_cliente" to "Doña Rosa")
        plan(temporal)
        listOf(
            pedido + ("cliente_temporal" to true), pedido + ("cliente" to 0), temporal + ("nombre_cliente" to " "), temporal + ("nombre_cliente" to "x".repeat(251)),
        ).forEach { rechaza("Selecciona un cliente con QR o captura el nombre del cliente temporal", it) }
    }
}
