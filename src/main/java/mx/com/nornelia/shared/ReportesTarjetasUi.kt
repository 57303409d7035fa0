/*
 * Builds the HTML for card-style reports and for their printable documents. render produces the
 * interactive view: a header with optional filter markup, a metrics strip from metricasHtml,
 * export buttons, a search box and one article per row whose body comes from detalle. documento
 * produces a standalone page with the same metrics, an optional balance summary and a table. Both
 * rely on metricas to pick the metric keys for a report type and on valor to compute each one,
 * with amounts summed by suma and formatted by dinero. Unknown tipo values fall back to a record
 * count and the caller's column list.
 */
package mx.com.nornelia.shared

object ReportesTarjetasUi {
    /**
     * Row text, titles, labels and attribute values pass through this before insertion, while
     * dinero output and the filtros markup are inserted as they are.
     */
    private val escape = Ui::esc

    /**
     * Blank cells parse as zero, so missing amounts add nothing to sums and count as zero-unit
     * rows.
     */
    private fun parseDecimal(v: String): Decimal = Decimal.parse(v.ifBlank { "0" })
    /**
     * Groups the integer digits by reversing them, cutting them into chunks of three and reversing
     * back. For example, money() giving 1234567.50 yields the integer part 1234567, then 7654321,
     * then 765,432,1, and finally 1,234,567.
     */
    fun dinero(v: Decimal): String {
        val partes = v.money().split('.')
        // Separa la parte entera en grupos de tres dígitos con comas
        val absoluto = partes[0].removePrefix("-").removePrefix("$").reversed()
            .chunked(3).joinToString(",").reversed()
        // The minus sign goes before the dollar sign, so -1234.50 becomes -$1,234.50. Reading
        // partes[1] requires the money() text to contain a dot.
        return "${if (partes[0].startsWith('-')) "-$" else "$"}$absoluto.${partes[1]}"
    }
    /**
     * Folds the named column over every row starting at zero. Rows with a blank value contribute
     * zero through parseDecimal.
     */
    private fun suma(rows: List<Map<String, Any?>>, k: String): Decimal =
        rows.fold(Decimal.ZERO) { total, row -> total + parseDecimal(row.text(k)) }

    /**
     * A blank value is shown as an em dash. Both label and value are escaped here, so callers pass
     * raw text.
     */
    private fun campo(label: String, value: String) = "<div class='report-field'><small>${escape(label)}</small><b>${escape(value.ifBlank{"—"})}</b></div>"
    /**
     * Formats one row cell as currency. The result is embedded unescaped by detalle.
     */
    private fun Map<String, Any?>.money(k: String) = dinero(parseDecimal(text(k)))

    /**
     * Returns (key, label) pairs for the metrics strip. The key "#" means the row count, and any
     * other key is resolved by valor. The types monedero and credito have metrics here but no
     * layout in detalle, so they use the column fallback.
     */
    private fun metricas(tipo: String): List<Pair<String, String>> = when (tipo) {
        "monederos" -> listOf("#" to "Monederos", "ingreso" to "Ingresos", "egreso" to "Egresos", "saldo" to "Saldo")
        "monedero" -> listOf("#" to "Movimientos", "importe" to "Importe")
        "facturas" -> listOf("vigentes" to "Vigentes", "canceladas" to "Canceladas", "importe" to "Importe")
        "credito" -> listOf("#" to "Notas", "cargo" to "Cargos", "abono" to "Abonos", "saldo" to "Saldo")
        "bitacora" -> listOf("#" to "Registros", "conImporte" to "Con importe", "importe" to "Total")
        "creditos" -> listOf("#" to "Clientes", "cargos" to "Cargos", "abonos" to "Abonos", "saldo" to "Saldo")
        else -> listOf("#" to "Registros")
    }
    /**
     * For example, rows whose estatus values are vigente, Cancelado and Pendiente give vigentes 1
     * and canceladas 1. The comparison is on uppercase prefixes, so any other status falls in
     * neither count. Keys without a case here are summed as money.
     */
    private fun valor(rows: List<Map<String, Any?>>, key: String): String = when (key) {
        "#" -> rows.size.toString()
        "conImporte" -> rows.count { parseDecimal(it.text("importe")).units != 0L }.toString()
        "vigentes" -> rows.count { it.text("estatus").uppercase().startsWith("VIGENTE") }.toString()
        "canceladas" -> rows.count { it.text("estatus").uppercase().startsWith("CANCELADO") }.toString()
        else -> dinero(suma(rows, key))
    }
    /**
     * The metric key is exposed in data-metric next to its computed value.
     */
    private fun metricasHtml(tipo: String, rows: List<Map<String, Any?>>) =
        "<div class='report-metrics'>${metricas(tipo).joinToString("") { (k,l) -> "<div><small>${escape(l)}</small><b data-metric='${escape(k)}'>${escape(valor(rows,k))}</b></div>" }}</div>"

    /**
     * Uses a fixed layout for monederos, facturas, bitacora and creditos, and a generic grid of
     * the caller's columns otherwise. In creditos, the dates paragraph embeds a newline that the
     * .report-dates rule in css (white-space: pre-line) renders as two lines.
     */
    private fun detalle(tipo: String, r: Map<String, Any?>, columns: List<Pair<String, String>>): String = when (tipo) {
        "monederos" -> "<div class='report-item-title'><h3>${escape(r.text("cliente"))}</h3><strong>${r.money("saldo")}</strong></div><p class='report-folio'>${escape(r.text("foliounicomonedero"))}</p><div class='report-fields'>${campo("Ingresos", r.money("ingreso"))}${campo("Egresos", r.money("egreso"))}${campo("Saldo", r.money("saldo"))}</div>"
        "facturas" -> "<div class='report-item-title'><h3>${escape(r.text("tipo_documento"))}</h3><strong>${r.money("importe")}</strong></div><p><b>${escape(r.text("nombre_cliente"))}</b></p><p class='report-dates'>${escape(r.text("timbrado"))}</p><div class='report-fields'>${campo("Serie / Folio", "${r.text("serie")} ${r.text("folio")}")}${campo("Estado", r.text("estatus"))}</div><p>RFC: ${escape(r.text("rfc_factura"))}</p><p class='report-uuid'>${escape(r.text("uuid"))}</p>"
        "bitacora" -> "<div class='report-item-title'><h3>${escape(r.text("resumen"))}</h3><strong>${r.money("importe")}</strong></div><p class='report-dates'>${escape(r.text("fecha"))} · ${escape(r.text("hora"))}</p><p class='report-memo'>${escape(r.text("detalle"))}</p><div class='report-fields'>${campo("Autorizó", r.text("autorizo"))}${campo("Origen", r.text("origen"))}${campo("Empresa", r.text("empresa"))}${campo("Bodega", r.text("bodega"))}${campo("Caja", r.text("caja"))}</div>"
        "creditos" -> "<div class='report-item-title'><h3>${escape(r.text("cliente"))}</h3><strong>${r.money("saldo")}</strong></div><div class='report-fields'>${campo("Cargos", r.money("cargos"))}${campo("Abonos", r.money("abonos"))}${campo("Días", r.text("diferencia_dias"))}</div><p class='report-dates'>${escape("Cargos: ${r.text("primer_cargo")} — ${r.text("ultimo_cargo")}\nAbonos: ${r.text("primer_abono")} — ${r.text("ultimo_abono")}")}</p>"
        else -> "<div class='report-fields'>${columns.joinToString("") { (k,l) -> campo(l, r.text(k)) }}</div>"
    }

    fun render(
        tipo: String,
        title: String,
        rows: List<Map<String, Any?>>,
        columns: List<Pair<String, String>>,
        action: String,
        key: String,
        reportKey: String,
        filtros: String
    ): String {
        // Derives the list id from the reportKey hash, replacing the minus sign so that a hash of
        // -42 gives cards-n42. The search input references this same id through data-card-search.
        val cardId = "cards-${reportKey.hashCode().toString().replace("-", "n")}"
        // Passed to the report, share and CSV buttons so that each one carries the report key.
        val reportAttrs = mapOf("reportKey" to reportKey)
        // The filter button appears only when filtros is non-blank. Each article stores all its
        // values, space-joined, in data-search and the row as JSON in data-values. Action buttons
        // are added only when action is non-blank: facturas get a document button plus an XML
        // button keyed by the integer id, notaVer gets Ver nota, and every other action gets Ver
        // movimientos, all keyed by r.text(key). The empty message is marked hidden whenever there
        // are rows.
        return "<section class='report-original premium-report' data-report-key='${escape(reportKey)}'>" +
            "<div class='summary-header'><div><h2>${escape(title)}</h2><p>Consulta, exporta y comparte el reporte</p></div>${if (filtros.isBlank()) "" else "<button type='button' data-open-filters aria-label='Filtros'>🎛️</button>"}</div>$filtros" +
            "<section class='report-overview'>${Ui.button("↻ Actualizar", "filtrar", primary = true)}${metricasHtml(tipo, rows)}<div class='report-controls'>${Ui.button("📄 Reporte", "reporteHtml", reportAttrs)}${Ui.button("⤴️ Compartir", "compartirReporte", reportAttrs, primary = true)}${Ui.button("⤓ CSV", "exportar", reportAttrs, primary = true)}</div><label class='report-search-label'>Buscar<input type='search' data-card-search='$cardId' placeholder='Buscar en estos registros…'></label></section>" +
            "<div id='$cardId' class='report-card-list'>${rows.joinToString("") { r -> "<article class='report-item' data-search='${escape(r.values.joinToString(" "))}' data-values='${escape(Json.stringify(r))}'>${detalle(tipo, r, columns)}${if (action.isBlank()) "" else "<div class='report-item-actions'>${Ui.button(if (tipo == "facturas") "📄 Ver documento" else if (action == "notaVer") "Ver nota" else "Ver movimientos", action, mapOf("id" to r.text(key)), primary = true)}${if (tipo == "facturas") Ui.button("XML", "facturaXml", mapOf("id" to r.int("id")), primary = true) else ""}</div>"}</article>" }}</div>" +
            "<p class='report-empty' ${if (rows.isEmpty()) "" else "hidden"}>No hay registros para mostrar.</p></section>"
    }

    fun documento(tipo: String, title: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, empresa: Map<String, Any?>, filtro: String, fecha: String): String {
        // The balance summary applies only to creditos and monederos. Other types get no extra
        // paragraph.
        val graficos = if (tipo in setOf("creditos", "monederos")) {
            val totalSaldo = suma(rows, "saldo")
            // Guards against dividing by zero: with no rows the average is zero. With saldos of
            // 100 and 300, the total is 400 and the average is 200.
            val promedio = if (rows.isEmpty()) Decimal.ZERO else totalSaldo / Decimal.parse(rows.size.toString())
            // This is the largest saldo, such as 300 in the example above, and zero when there are
            // no rows.
            val mayor = rows.maxOfOrNull { parseDecimal(it.text("saldo")) } ?: Decimal.ZERO
            "<p>Promedio de saldo: ${dinero(promedio)} · Mayor saldo: ${dinero(mayor)}</p>"
        } else ""
        // The footer count is the number of rows passed in, which is also the number of rows the
        // table receives.
        val body = "<div class='report-paper'><div class='paper-header'><h1>${escape(title)}</h1><p>${escape(empresa.text("empresa"))} · ${escape(empresa.text("rfc"))}</p><p>${escape(filtro)}</p><small>${escape(fecha)}</small></div>${metricasHtml(tipo, rows)}$graficos${Ui.table(rows, columns)}<footer>Registros mostrados: ${rows.size} · NorneLia</footer></div>"
        // Embeds the shared css and adds print rules: a letter page with 10 mm margins, table
        // headers repeated on each page and rows kept unbroken.
        return "<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>${escape(title)}</title><style>$css@page{size:letter;margin:10mm}body{font:11px Arial,sans-serif;background:white;color:#111827;margin:0}.report-paper{max-width:195mm;margin:auto}.paper-header{background:linear-gradient(90deg,#055a1c,#00983a);color:white;padding:16px;border-radius:14px}.paper-header h1{font-size:23px;margin:0}.report-metrics{margin:14px 0}table{width:100%;border-collapse:collapse;font-size:10px}th{background:#e8f5e9;color:#055a1c}th,td{padding:7px 5px;border-bottom:1px solid #dce7df;text-align:left;overflow-wrap:anywhere}thead{display:table-header-group}tr{break-inside:avoid}footer{margin-top:16px;color:#64748b}.grid{overflow:visible}@media print{.paper-header{print-color-adjust:exact}}</style></head><body>$body</body></html>"
    }

    /**
     * Styles shared by the card view and the printed page. The [hidden] rules hide report items
     * and the empty message when that attribute is present.
     */
    const val css =
        ".premium-report .summary-header{background:linear-gradient(120deg,#055a1c,#00983a)}.report-overview{padding:16px;background:white;border:1px solid #dce8df;border-radius:20px;margin-bottom:14px}.report-overview>button{display:block;margin:0 0 12px auto;background:#e8f5e9;color:#055a1c}.report-metrics{display:grid;grid-template-columns:repeat(auto-fit,minmax(100px,1fr));gap:10px;margin:12px 0}.report-metrics>div{padding:12px;background:#f1f8f3;border:1px solid #deebe2;border-radius:14px;min-width:0}.report-metrics small{display:block;color:#64748b;font-size:12px}.report-metrics b{display:block;color:#055a1c;font-size:18px;margin-top:5px;overflow-wrap:anywhere}.report-controls{display:flex;flex-wrap:wrap;gap:8px}.report-controls>button{margin:0;flex:1;white-space:nowrap;font-size:13px}.report-controls>button:nth-child(2){background:#f5a623;color:#111}.report-search-label{font-size:12px;color:#64748b;margin-top:16px}.report-card-list{display:grid;gap:12px}.report-item{padding:16px;background:white;border:1px solid #e0e9e3;border-radius:18px;box-shadow:0 2px 7px #143c2410}.report-item[hidden]{display:none}.report-item-title{display:flex;justify-content:space-between;align-items:start;gap:12px}.report-item-title h3{font-size:17px;margin:0;color:#18392a;overflow-wrap:anywhere}.report-item-title>strong{color:#055a1c;font-size:18px;white-space:nowrap}.report-fields{display:grid;grid-template-columns:repeat(auto-fit,minmax(85px,1fr));gap:10px;margin:12px 0}.report-field small{display:block;font-size:11px;color:#64748b}.report-field b{display:block;font-size:13px;color:#18392a;overflow-wrap:anywhere;margin-top:3px}.report-dates,.report-folio{font-size:12px;color:#64748b;white-space:pre-line}.report-uuid{font-size:11px;overflow-wrap:anywhere;color:#64748b}.report-memo{white-space:pre-wrap;font-size:14px;overflow-wrap:anywhere}.report-item-actions{display:flex;gap:8px;border-top:1px solid #edf2ee;padding-top:10px}.report-item-actions button{margin:0;background:#e8f5e9;color:#055a1c;font-size:13px}.report-empty{padding:24px;text-align:center;color:#64748b}.report-empty[hidden]{display:none}@media(min-width:850px){.report-card-list{grid-template-columns:repeat(2,minmax(0,1fr))}}"

}
