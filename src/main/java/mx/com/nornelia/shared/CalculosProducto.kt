package mx.com.nornelia.shared

/** Cálculos de la ficha de producto. Costo final = costo sin impuestos × (1 + IEPS%) × (1 + IVA%); la ganancia se
 *  mide sobre el costo final: ganancia $ = precio final − costo final y % ganancia = ganancia $ / costo final × 100. */
object CalculosProducto {
    private val cien = Decimal.parse("100")
    private val uno = Decimal.parse("1")

    /**
     * "calcular" dice qué campo se capturó y los demás se derivan de él:
     * - "preciocto", "tiva" o "ieps": nuevo costo final; se conserva el % de ganancia y se recalcula el precio.
     * - "preciocostoreal": se despeja el costo sin impuestos; se conserva el % y se recalcula el precio.
     * - "gananciaPct" o "gananciaDinero": nuevo precio final.
     * - "final" (o "precio"): con el precio final y el costo final dados se obtiene la ganancia.
     * Con costo final cero el % de ganancia es cero. Los importes vuelven como texto con 4 decimales.
     */
    fun calcular(p: Map<String, Any?>): Map<String, Any?> {
        fun d(k: String) = GestionProductos.decimal(text(p, k))
        val factor = (uno + d("ieps") / cien) * (uno + d("tiva") / cien)
        var costo = d("preciocto"); var real = d("preciocostoreal"); var precio = d("precio")
        var pct = d("gananciaPct"); var dinero = d("gananciaDinero")
        fun porcentaje() = if (real == Decimal.ZERO) Decimal.ZERO else dinero * cien / real
        when (text(p, "calcular")) {
            "preciocto", "tiva", "ieps" -> { real = costo * factor; precio = real + real * pct / cien; dinero = precio - real }
            "preciocostoreal" -> { costo = if (factor == Decimal.ZERO) real else real / factor; precio = real + real * pct / cien; dinero = precio - real }
            "gananciaPct" -> { dinero = real * pct / cien; precio = real + dinero }
            "gananciaDinero" -> { precio = real + dinero; pct = porcentaje() }
            "final", "precio" -> { dinero = precio - real; pct = porcentaje() }
            else -> return p
        }
        return p + mapOf("preciocto" to costo.sql(), "preciocostoreal" to real.sql(), "precio" to precio.sql(), "gananciaPct" to pct.sql(), "gananciaDinero" to dinero.sql())
    }
}
