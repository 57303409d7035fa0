package mx.com.nornelia.shared

/** Filtro de reporte; genera un WHERE con parámetros. */
data class Filtro(
    val desde: String, val hasta: String,          // YYYY-MM-DD
    val empresa: Int = 0,                          // 0 = todas; >0 = sólo esa empresa
    val bodega: Int = 0,                           // 0 = todas; >0 = sólo ese almacén
    val caja: Int = 0,                             // 0 = todas; >0 = sólo esa caja
    val serie: Int = 0,                            // 0 = todas; >0 = sólo esa serie
    val horas: Boolean = false, val horaDesde: String = "00:00:00", val horaHasta: String = "23:59:59",
    val archivo: Boolean = false,
    /** Acotar al corte con este id (> 0). Columna: `idcortefinal` si [corteFinal], `foliocierrevta` con
     *  alias `ce`, si no `idcorte`. */
    val corte: Int = 0,
    /** Filtrar por fecha; en false sólo se aplican las horas (si [horas]). */
    val fechas: Boolean = true,
    /** Usar `idcortefinal` en vez de `idcorte`. */
    val corteFinal: Boolean = false,
) {
    /** Construye un WHERE con parámetros sobre la vista [alias]: [fecha] y [hora] son sus columnas de fecha/hora,
     *  [campos] las de empresa, bodega, caja y serie. Devuelve el fragmento y los args. */
    fun where(
        alias: String, fecha: String = "fecha", hora: String = "hora",
        campos: List<String> = listOf("idempresa","numeroalmacen","nocaja","serieticket")
    ): Pair<String, List<Any?>> {
        require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}") matches desde && Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}") matches hasta) { "Selecciona fechas válidas" }
        // Zero-padded YYYY-MM-DD sorts as text in date order, so a reversed range is swapped
        // rather than rejected.
        val df = minOf(desde, hasta); val dh = maxOf(desde, hasta)
        // Every clause starts with AND, so the caller must place the fragment after an existing
        // condition.
        val args = mutableListOf<Any?>(); val w = StringBuilder()
        if (fechas && horas) {
            require(Regex("[0-9]{2}:[0-9]{2}(:[0-9]{2})?") matches horaDesde)
            require(Regex("[0-9]{2}:[0-9]{2}(:[0-9]{2})?") matches horaHasta)
            w.append(" AND TIMESTAMP($alias.$fecha,$alias.$hora)>=TIMESTAMP(%s,%s) AND TIMESTAMP($alias.$fecha,$alias.$hora)<=TIMESTAMP(%s,%s)")
            // Args follow placeholder order: start date, start time, end date, end time.
            args.addAll(listOf(df, horaDesde, dh, horaHasta))
        } else if (fechas) {
            w.append(" AND DATE($alias.$fecha)>=DATE(%s) AND DATE($alias.$fecha)<=DATE(%s)"); args.addAll(listOf(df, dh))
        }
        if (!fechas && horas) { w.append(" AND $alias.$hora>=%s AND $alias.$hora<=%s"); args.addAll(listOf(horaDesde, horaHasta)) }  // horas sin fecha
        if (corte > 0) {   // corte elegido (la columna depende de la vista)
            // corteFinal takes precedence over the ce alias.
            val colCorte = when { corteFinal -> "idcortefinal"; alias == "ce" -> "foliocierrevta"; else -> "idcorte" }
            w.append(" AND $alias.$colCorte=%s"); args.add(corte)
        }
        // Position i pairs empresa, bodega, caja, serie with campos[i]; a shorter list or an empty
        // name drops that filter.
        listOf(empresa, bodega, caja, serie).forEachIndexed { i, v -> if (v > 0 && i < campos.size && campos[i].isNotEmpty()) { w.append(" AND $alias.${campos[i]}=%s"); args.add(v) } }
        return w.toString() to args
    }
}
