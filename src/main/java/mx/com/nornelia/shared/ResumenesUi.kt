/*
 * Builds the HTML for two report screens, a movements-summary form and a series sales summary,
 * plus a printable 80 mm ticket page, and converts the per-section on/off switches between a map
 * and a pipe-separated string. The `opciones` table links the parts. `config` and `compacta`
 * translate between each option's `key` and its `config` name, `movimientos` renders one switch
 * per option, and `documento` takes its section titles from it. `series` splits "vendido" totals
 * by the "pfs" flag into active and passive amounts, draws an SVG pie, and then groups the rows
 * per series and per company/warehouse pair.
 */
package mx.com.nornelia.shared

object ResumenesUi {
  /**
   * `key` is the name used in `valores` maps and in `secciones`, while `config` is the name used
   * in the compact string. `documento` strips the leading emoji and space from `titulo` to get its
   * plain labels.
   */
  data class Opcion(val key: String, val config: String, val titulo: String, val subtitulo: String, val hint: String = "Apagado = no se imprime / Encendido = se incluye")

  /**
   * `compacta` writes the options in this order and `movimientos` shows the switches in this
   * order, but `documento` follows its own fixed key lists.
   */
  val opciones = listOf(
    Opcion("codigos", "ventasPorCodigo", "🧾 Ventas por código", "Incluye el bloque agrupado por código."),
    Opcion("familias", "ventasPorFamilia", "🗂️ Ventas por familia", "Incluye el bloque agrupado por familia."),
    Opcion("pagos", "ingresosPorTipo", "💳 Ingresos por tipo", "Incluye el bloque de tipos de pago."),
    Opcion("cancelados", "cancelados", "🚫 Cancelados", "Incluye ventas, ingresos o gastos cancelados.", "No afecta los totales normales."),
    Opcion("taras", "reporteTaras", "⚖️ Reporte de taras", "Incluye destares, prestadas, devueltas, cambios y taras cobradas."),
    Opcion("apartados", "apartadosPendientes", "📦 Apartados pendientes", "Incluye código, descripción, cantidad pendiente y folio de apartado.", "Respeta los filtros activos del resumen."),
    Opcion("ingresos", "ingresos", "📥 Ingresos", "Incluye el bloque de ingresos agrupados."),
    Opcion("gastos", "gastos", "💸 Gastos", "Incluye el bloque de gastos agrupados."),
    Opcion("resumen", "resumenGeneral", "📊 Resumen general", "Incluye el resumen inicial de totales.")
  )

  /**
   * Each "|" piece must contain exactly one "=" or it is dropped. A value counts as on when,
   * trimmed and lowercased, it is "1", "true" or empty, and anything else is off. For example,
   * "cancelados=0|gastos=TRUE|x" gives cancelados false, gastos true, and leaves the other options
   * at their default. A repeated name keeps its last value.
   */
  fun config(raw: String): Map<String, Any?> {
    val values = raw.split('|').mapNotNull {
      val p = it.split('=')
      if (p.size != 2) null else p[0].trim() to (p[1].trim().lowercase() in setOf("1", "true", ""))
    }.toMap()
    /**
     * The result is keyed by option key, not config name. Options absent from `raw` default to
     * true, so a blank string turns every section on, and unknown config names are ignored.
     */
    return opciones.associate { it.key to (values[it.config] ?: true) }
  }

  /**
   * This is the inverse of `config`: every option is written as "config=1" or "config=0", so the
   * string that `config` reads back has an explicit value for each switch.
   */
  fun compacta(valores: Map<String, Any?>): String =
    opciones.joinToString("|") { "${it.config}=${if (bool(valores, it.key)) "1" else "0"}" }

  private fun e(v: Any?) = Ui.esc(v)

  /**
   * Sums the field over all rows, treating a blank value as "0". An empty list yields
   * `Decimal.ZERO`.
   */
  private fun total(rows: List<Map<String, Any?>>, key: String): Decimal = rows.fold(Decimal.ZERO) { acc, row -> acc + Decimal.parse(text(row, key).ifBlank { "0" }) }

  /**
   * Groups the integer digits in threes from the right by reversing, chunking and reversing again.
   * For example, "-1234567.50" becomes "7654321", then "765,432,1", then "-$1,234,567.50". A
   * leading minus and "$" are stripped first so the sign and symbol appear once, in front.
   */
  private fun dinero(v: Decimal): String {
    val parts = v.money().split('.')
    val signo = if (parts[0].startsWith("-")) "-$" else "$"
    val n = parts[0].removePrefix("-").removePrefix("$")
    return signo + n.reversed().chunked(3).joinToString(",").reversed() + "." + parts[1]
  }

  /**
   * The label and value are escaped, but `cls` is inserted as-is. `card` and `header` likewise
   * escape their titles, while `card` embeds its body as raw HTML.
   */
  private fun row(label: String, value: String, cls: String = "") = "<div class='summary-row $cls'><span>${e(label)}</span><b>${e(value)}</b></div>"

  private fun card(title: String, body: String) = "<section class='summary-card'><h2>${e(title)}</h2>$body</section>"

  private fun header(title: String, resumen: String) =
    "<div class='summary-header'><div><h2>${e(title)}</h2><p>${e(resumen)}</p></div><button type='button' data-open-filters aria-label='Filtros'>🎛️</button></div>"

  /**
   * `filtros` is embedded as raw HTML and `resumen` is escaped inside the header. Both buttons
   * submit the same form; the second carries `data-submit-action` so the share action can be told
   * apart from the report action. Each switch gets the option key, its texts and the current state
   * from `bool(valores, key)`.
   */
  fun movimientos(valores: Map<String, Any?>, filtros: String, resumen: String): String {
    return "<section class='report-original movement-original'>${header("🧾 RESUMEN DE MOVIMIENTOS", resumen)}$filtros" +
      "<form data-action='movimientosReporte'>" + card("⚙️ Contenido del resumen", "<div class='summary-options'>" +
      opciones.joinToString("") { EcoSwitchMovilUi.render(it.key, it.titulo, it.subtitulo, it.hint, bool(valores, it.key)) } +
      "</div>") +
      "<div class='summary-actions'><button type='submit'>📄 Reporte</button><button type='submit' data-submit-action='movimientosCompartir'>⤴️ Compartir</button></div></form>" +
      "<aside class='summary-info'><b>ℹ️ Información</b><p>• Usa el botón superior 🎛️ para configurar filtros del reporte</p><p>• La sección permite decidir qué apartados incluir.</p><p>• Los cancelados no afectan los totales normales.</p><p>• El documento final se genera para ticket 80 mm.</p></aside></section>"
  }

  /**
   * `pasiva` is derived as total minus active rather than summed separately, so every row without
   * "pfs" counts toward it.
   */
  fun series(rows: List<Map<String, Any?>>, pagos: List<Map<String, Any?>>, filtros: String, resumen: String, actualizado: String): String {
    val total = total(rows, "vendido")
    val activa = total(rows.filter { bool(it, "pfs") }, "vendido")
    val pasiva = total - activa
    // The share is a ratio of `units`, clamped to 0..1, and is 0 when the total is zero or
    // negative. For example, 250 active units out of 1000 gives 0.25.
    val activePct = if (total.units <= 0) 0.0 else (activa.units.toDouble() / total.units).coerceIn(0.0, 1.0)
    // Gráfico de pastel: círculo completo en los extremos, sector de arco en otro caso
    val arc = if (total.units <= 0) "" else if (activePct <= 0.0 || activePct >= 1.0)
      "<circle cx='115' cy='115' r='110' fill='${if (activePct >= 1.0) "#00983a" else "#d32f2f"}'/>" else {
      // The arc starts at the top point (115,5), angle -π/2, and sweeps clockwise because the SVG
      // y axis points down. At 0.25 the angle is 0, so the arc ends at (225,115) on the right
      // edge. The large-arc flag switches to 1 past half, and the red circle underneath shows the
      // passive remainder.
      val a = activePct * 2 * Math.PI - Math.PI / 2
      val x = 115 + 110 * kotlin.math.cos(a)
      val y = 115 + 110 * kotlin.math.sin(a)
      "<circle cx='115' cy='115' r='110' fill='#d32f2f'/><path d='M115 115 L115 5 A110 110 0 ${if (activePct > .5) 1 else 0} 1 $x $y Z' fill='#00983a'/>"
    }
    // The series line counts show how many rows fall on each side of "pfs". `pct` rounds to basis
    // points, so 0.125 becomes 1250 and then "12.5%". With no sales, the passive legend is the
    // literal "0.0%" rather than 1 minus the share.
    return "<section class='report-original'>" + header("📊 Resumen de Series", resumen) + filtros +
      card("📌 Resumen general", row("Total vendido", dinero(total)) + row("Serie Activa", dinero(activa) + " · ${rows.count { bool(it, "pfs") }}", "active-series") +
      row("Serie Pasiva", dinero(pasiva) + " · ${rows.count { !bool(it, "pfs") }}", "passive-series") + "<p class='updated'>${e(actualizado)}") +
      card("📈 Distribución de ventas", "<svg viewBox='0 0 230 230' class='series-chart' role='img' aria-label='Distribución de ventas por serie activa y pasiva'>$arc</svg>" +
      "<div class='series-legends'><div>🟢 Serie Activa<strong>${pct(activePct)}</strong></div><div>🔴 Serie Pasiva<strong>${if (total.units <= 0) "0.0%" else pct(1 - activePct)}</strong></div></div>") +
      card("RESUMEN GENERAL POR TIPO DE PAGO", pagos.groupBy { text(it, "tipo") }.entries.sortedBy { it.key }.joinToString("") { row(it.key, dinero(total(it.value, "importe"))) }) +
      card("RESUMEN GENERAL POR SERIE", seriesBody(rows, pagos)) +
      rows.groupBy { it.int("idempresa") to it.int("idbodega") }.entries.joinToString("") {
        // Groups keep first-appearance order. Each card takes its warehouse name from the group's
        // first row and lists only the payments whose "idempresa" matches the group's company and
        // whose "bodega" equals the group's "idbodega".
        card("Empresa ${it.key.first} · Bodega ${text(it.value.first(), "bodega")}", seriesBody(it.value, pagos.filter { p -> p.int("idempresa") == it.key.first && p.int("bodega") == it.key.second }))
      } + "</section>"
  }

  // Porcentaje con hasta dos decimales, sin ceros finales
  private fun pct(v: Double) = kotlin.math.round(v * 10000).toInt().let { "${it / 100}${if (it % 100 == 0) "" else "." + (it % 100).toString().padStart(2, '0').trimEnd('0')}%" }

  /**
   * Series are listed in ascending number. The Activa/Pasiva label comes from the first row of
   * each series only. Payment rows for a series are grouped by "tipo" in alphabetical order, so
   * payments whose series has no row in `filas` are not shown.
   */
  private fun seriesBody(filas: List<Map<String, Any?>>, pagos: List<Map<String, Any?>>): String {
    return filas.groupBy { it.int("serie") }.entries.sortedBy { it.key }.joinToString("") {
      row("• Serie ${it.key} ${if (bool(it.value.first(), "pfs")) "Activa" else "Pasiva"}", dinero(total(it.value, "vendido")), "serie-title") +
        pagos.filter { p -> p.int("serie") == it.key }.groupBy { text(it, "tipo") }.entries.sortedBy { e -> e.key }.joinToString("") { p -> row(p.key, dinero(total(p.value, "importe")), "payment-row") }
    }
  }

  private fun documentoMoney(lista: List<Map<String, Any?>>) = dinero(total(lista, "importe"))

  /**
   * This matches `row` except for the class name, which targets the ticket stylesheet instead of
   * the screen CSS.
   */
  private fun documentoRow(etiqueta: String, valor: String) = "<div class='row'><span>${e(etiqueta)}</span><b>${e(valor)}</b></div>"

  /**
   * Builds the ticket body in `b` and then wraps it in a standalone page. A section key missing
   * from `secciones` is treated as an empty list.
   */
  fun documento(valores: Map<String, Any?>, secciones: Map<String, List<Map<String, Any?>>>, filtro: String, fecha: String): String {
    val b = StringBuilder()
    // The filter text is escaped first and then has its newlines removed, keeping it on one ticket
    // line.
    b.append("<div class='c t1'>RESUMEN DE MOVIMIENTOS</div><div class='c t2'>TIENDA EJEMPLO</div><div class='line'></div><div class='xs'>${e(filtro).replace("\n", "")}</div><div class='line'></div>")
    if (bool(valores, "resumen")) {
      b.append("<div class='c t2'>RESUMEN</div>")
      // The totals summary covers only the money sections that are switched on. Each label is the
      // option title minus its leading emoji, so "🧾 Ventas por código" becomes "Ventas por
      // código".
      listOf("codigos", "familias", "pagos", "ingresos", "gastos").filter { bool(valores, it) }.forEach {
        b.append(documentoRow(opciones.first { opt -> opt.key == it }.titulo.dropWhile { c -> !c.isLetter() }, documentoMoney(secciones[it] ?: emptyList())))
      }
      b.append("<div class='line'></div>")
    }
    // Detail sections follow this fixed order. "resumen" is not in the list because it only
    // controls the block above.
    listOf("codigos", "familias", "pagos", "ingresos", "gastos", "apartados", "taras", "cancelados").filter { bool(valores, it) }.forEach { key ->
      val lista = secciones[key] ?: emptyList()
      val opt = opciones.first { it.key == key }
      val etiqueta = opt.titulo.dropWhile { c -> !c.isLetter() }
      val titulo = etiqueta.uppercase()
      b.append("<div class='c t2'>${e(titulo)}</div>")
      // An empty section still gets its footer below, so money sections print a zero TOTAL.
      if (lista.isEmpty()) b.append("<div class='c xs'>Sin movimientos</div>")
      lista.forEach { r ->
        b.append("<div class='item'>")
        when (key) {
          "taras" -> {
            b.append("<b>${e(text(r, "estado"))}</b><div>${e(text(r, "nombretara"))}</div>")
            b.append(documentoRow("Cant: ${text(r, "cantidad")}", text(r, "peso")))
            // The amount line is printed only when the parsed "importe" is non-zero, with a blank
            // value counting as zero.
            if (Decimal.parse(text(r, "importe").ifBlank { "0" }).units != 0L) b.append(documentoRow("Importe", dinero(Decimal.parse(text(r, "importe")))))
          }
          "apartados" -> {
            b.append("${e(text(r, "codigo"))} - ${e(text(r, "descripcion"))}")
            b.append(documentoRow("Cant: ${text(r, "cantidad")}", "Folio: ${text(r, "folioapartado")}"))
          }
          "cancelados" -> {
            b.append("<b>Folio: ${e(text(r, "folio"))}</b><div>${e(text(r, "tipo"))} · ${e(text(r, "fecha"))}</div><div>${e(text(r, "concepto"))}</div>")
            b.append(documentoRow("Caja: ${text(r, "caja")}", dinero(Decimal.parse(text(r, "importe").ifBlank { "0" }))))
          }
          "familias", "codigos" -> {
            b.append(e(if (key == "codigos") "${text(r, "codigo")} - ${text(r, "descripcion")}" else text(r, "familia")))
            b.append(documentoRow("Cant: ${text(r, "cantidad")}", dinero(Decimal.parse(text(r, "importe").ifBlank { "0" }))))
          }
          "gastos", "pagos", "ingresos" -> b.append(documentoRow(text(r, if (key == "pagos") "tipo" else "concepto"), dinero(Decimal.parse(text(r, "importe").ifBlank { "0" }))))
        }
        b.append("</div>")
      }
      // Taras show a pending-count line and a charged-money line instead of a TOTAL. Apartados
      // have no footer line, and every other section sums "importe".
      when (key) {
        "taras" -> {
          // The quantity sum is rendered through `sql()` with trailing zeros and the dot trimmed,
          // so "12.50" prints as "12.5".
          b.append(documentoRow("Prestadas pendientes", total(lista.filter { text(it, "estado") == "PRESTADAS PENDIENTES" }, "cantidad").sql().trimEnd('0').trimEnd('.')))
          b.append(documentoRow("Taras cobradas", documentoMoney(lista.filter { text(it, "estado") == "COBRADAS / PAGADAS" })))
        }
        "apartados" -> Unit
        else -> b.append(documentoRow("TOTAL", documentoMoney(lista)))
      }
      b.append("<div class='line'></div>")
    }
    b.append("<div class='c xs'>${e(fecha)}</div>")
    // The inline stylesheet sizes the printed page to 80 mm with no margin and keeps each `.item`
    // from breaking across pages.
    return "<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>Resumen de movimientos</title><style>@page{size:80mm auto;margin:0}body{margin:0;padding:0;background:#f3f4f6;font-family:Consolas,monospace;color:#111;}\n.ticket{width:80mm;max-width:80mm;margin:0 auto;background:#fff;padding:4mm 3mm;box-sizing:border-box;}\n.c{text-align:center;}\n.r{text-align:right;}\n.b{font-weight:bold;}\n.t1{font-size:14px;font-weight:bold;}\n.t2{font-size:12px;font-weight:bold;margin-top:5px;}\n.s{font-size:11px;}\n.xs{font-size:10px;}\n.line{border-top:1px dashed #222;margin:6px 0;}\n.row{display:flex;justify-content:space-between;gap:8px;}\n.left{flex:1 1 auto;min-width:0;}\n.right{flex:0 0 auto;text-align:right;white-space:nowrap;}\n.item{margin:0 0 5px 0;}\n.desc{word-break:break-word;}\n@media print{body{background:#fff}.ticket{margin:0;box-shadow:none}}\n.row span{flex:1 1 auto;min-width:0}.row b{flex:0 0 auto;white-space:nowrap}.item{font-size:11px;break-inside:avoid;word-break:break-word}</style></head><body><div class='ticket'>${b}</div></body></html>"
  }

  /**
   * Styles the screens built by `movimientos` and `series`. Between equal-specificity rules the
   * later one wins, so submit buttons end up #006d2a and the second one white on orange. The
   * `.movement-original`-prefixed rules are more specific, so inside the movements screen its
   * header stays #055a1c.
   */
  const val css = ".movement-original .summary-header{background:#055a1c;border-radius:18px}.movement-original .summary-header h2{font-size:22px}.summary-header button{background:#1f2937;border-radius:18px}.movement-original .summary-card{background:#f7fbff;border-color:#d3e2f2;padding:14px}.movement-original .summary-card h2{font-size:20px;color:#1f3138}.summary-options{background:white;border:1px solid #d8e4ef;border-radius:14px;padding:12px}.summary-actions button{height:56px;border-radius:16px;background:#055a1c}.summary-actions button+button{color:black}.summary-info{background:#fffdf6;border:1px solid #e8d9a8;border-radius:18px;color:#6e5c2f;font-size:13px}.summary-info>b{font-size:16px}.summary-info p{margin:6px 0}.report-page>main>nav{display:none}.report-page>header{padding-left:56px}.report-page>header>[data-action=atras]{position:absolute;left:10px;top:12px;background:transparent;color:white;font-size:30px;padding:0;width:36px;min-height:40px;margin:0}.report-page{background:#f4f6f8}.report-page main{padding:14px}.report-original .filter-summary{display:none}.summary-header{border-radius:20px;padding:16px;background:#00983a;color:white;display:flex;gap:12px;align-items:center;margin-bottom:14px}.summary-header>div{flex:1;min-width:0}.summary-header h2{font-size:24px;margin:0;color:white}.summary-header p{font-size:12px;margin:8px 0 0}.summary-header button{width:54px;height:54px;background:#006d2a;margin:0;flex-shrink:0;font-size:25px;padding:0}.summary-card{background:white;border:1px solid #e2e8f0;border-radius:18px;padding:16px;margin-bottom:14px}.summary-card h2{font-size:18px;color:#111827;margin:0 0 14px}.summary-row{display:flex;justify-content:space-between;gap:12px;margin:9px 0;font-size:14px}.summary-row b{white-space:nowrap}.active-series{color:#00983a}.passive-series{color:#d32f2f}.updated{color:#64748b;font-size:11px}.series-chart{display:block;width:230px;height:230px;max-width:100%;margin:4px auto 18px}.series-legends{display:grid;grid-template-columns:1fr 1fr;gap:12px}.series-legends>div{text-align:center;background:#e8f5e9;border-radius:12px;padding:12px;font-size:13px;color:#00983a}.series-legends>div+div{background:#ffebee;color:#d32f2f}.series-legends strong{display:block;font-size:24px;margin-top:6px}.serie-title{font-weight:bold;margin-top:14px}.payment-row{padding-left:18px;color:#475569;font-size:13px}.summary-actions{display:grid;grid-template-columns:1fr 1fr;gap:12px}.summary-actions button{margin:0;background:#006d2a}.summary-actions button+button{background:#f5a623;color:white}.summary-info{background:#fff8e1;color:#795548;padding:14px;border-radius:14px;margin-top:14px;font-size:12px;line-height:1.6}"
}
