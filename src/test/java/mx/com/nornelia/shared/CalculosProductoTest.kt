/*
 * Checks that CalculosProducto, asked to work from the final price, gives the profit as a
 * percentage of real cost and as money, each with four decimals.
 */
package mx.com.nornelia.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class CalculosProductoTest {
    private fun calc(vararg v: Pair<String, String>) =
        CalculosProducto.calcular(mapOf(*v, "calcular" to "final")).let { r -> listOf("gananciaPct", "gananciaDinero").map { text(r, it) } }

    @Test fun precioFinalDaLaGanancia() {
        // 150.00 − 125.28 = 24.72, and 24.72 / 125.28 = 19.7318 %.
        assertEquals(listOf("19.7318", "24.7200"), calc("preciocostoreal" to "125.28", "precio" to "150.00"))
        // With no cost given, the percentage is 0 and the whole price counts as profit.
        assertEquals(listOf("0.0000", "10.0000"), calc("precio" to "10"))
    }
}
