/*
 * Checks that RutaSqlDirecto.huella turns an order JSON into a 64-character lowercase hex digest
 * that does not depend on how numbers are written, such as "2" against "2.0" or 7 against "7", but
 * does change when one item's quantity changes.
 */
package mx.com.nornelia.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RutaSqlDirectoTest {
    /**
     * Builds a two-item order. cantidad and empleado are typed Any so callers can pass the same
     * value as a number or as differently written strings.
     */
    private fun pedido(cantidad: Any, empleado: Any = 7) = JSONObject().put("uuid", "a".repeat(32)).put("empresa", 1)
        .put("empleado", empleado).put("cliente", 5).put("nombre_cliente", "Tienda")
        .put("partidas", JSONArray().put(JSONObject().put("codigo", "A1").put("cantidad", cantidad).put("precio", "10.50"))
            .put(JSONObject().put("codigo", "B2").put("cantidad", "1").put("precio", "3")))

    @Test fun huellaEsEstableYCambiaConUnaPartida() {
        val huella = RutaSqlDirecto.huella(pedido("2"))
        assertTrue(huella.matches(Regex("[0-9a-f]{64}")))
        // The copy kept on the phone, re-read from its JSON text with other number forms, agrees.
        assertEquals(huella, RutaSqlDirecto.huella(JSONObject(pedido("2.0", "7").toString())))
        // Raising item A1 from 2 to 3 must give a different digest.
        assertNotEquals(huella, RutaSqlDirecto.huella(pedido("3")))
    }
}
