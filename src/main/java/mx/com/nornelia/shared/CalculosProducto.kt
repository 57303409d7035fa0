package mx.com.nornelia.shared

/** Cálculos de la ficha de producto. Con "calcular" = "final" el precio final y el costo final dan la ganancia:
 *  ganancia $ = precio final − costo final y % ganancia = ganancia $ / costo final × 100 (cero con costo final cero). */
object CalculosProducto {
    private val cien = Decimal.parse("100")

    fun calcular(p: Map<String, Any?>): Map<String, Any?> {
        val real = GestionProductos.decimal(text(p, "preciocostoreal"))
        val dinero = GestionProductos.decimal(text(p, "precio")) - real
        return p + mapOf("gananciaDinero" to dinero.sql(), "gananciaPct" to (if (real == Decimal.ZERO) Decimal.ZERO else dinero * cien / real).sql())
    }
}
