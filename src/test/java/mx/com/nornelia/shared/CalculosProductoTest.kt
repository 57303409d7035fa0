package mx.com.nornelia.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class CalculosProductoTest {
    private fun calc(campo: String, vararg v: Pair<String, String>) =
        CalculosProducto.calcular(mapOf("tiva" to "16", "ieps" to "8", *v, "calcular" to campo))
            .let { r -> listOf("preciocto", "preciocostoreal", "gananciaPct", "gananciaDinero", "precio").map { text(r, it) } }

    @Test fun precioFinalDaLaGanancia() {
        assertEquals(listOf("100.0000", "125.2800", "19.7318", "24.7200", "150.0000"), calc("final", "preciocto" to "100", "preciocostoreal" to "125.28", "precio" to "150.00"))
        assertEquals(listOf("0.0000", "0.0000", "0.0000", "10.0000", "10.0000"), calc("final", "precio" to "10"))
    }

    @Test fun costoEImpuestosConservanElPorcentaje() {
        assertEquals(listOf("100.0000", "125.2800", "20.0000", "25.0560", "150.3360"), calc("preciocto", "preciocto" to "100", "gananciaPct" to "20"))
        assertEquals(listOf("100.0000", "125.2800", "20.0000", "25.0560", "150.3360"), calc("preciocostoreal", "preciocostoreal" to "125.28", "gananciaPct" to "20"))
    }

    @Test fun gananciaDaElPrecio() {
        assertEquals(listOf("0.0000", "50.0000", "20.0000", "10.0000", "60.0000"), calc("gananciaDinero", "preciocostoreal" to "50", "gananciaDinero" to "10"))
        assertEquals("62.50", GestionProductos.importe(text(CalculosProducto.calcular(mapOf("preciocostoreal" to "50", "gananciaPct" to "25", "calcular" to "gananciaPct")), "precio")))
    }
}
