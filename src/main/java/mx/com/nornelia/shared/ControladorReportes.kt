/*
 * Builds the report screens from one shared filter state and turns report actions into documents,
 * shares or CSV exports. The raw filter map goes through FiltrosOperativos and becomes a Filtro
 * for the Reportes queries. Each card report records what it showed in `vistos`, and later export
 * and share actions reuse that snapshot without querying again. Actions return the next screen or
 * null; Controlador then calls `pagina`, and "documento" returns the prepared HTML as it is.
 */
package mx.com.nornelia.shared

/**
 * Reportes del menú: series, movimientos, créditos, monederos, facturas y bitácora, con el panel de filtros
 * (uno para todos), la copia en papel y el envío a compartir. [Controlador] le pasa las [acciones] y le pide
 * las [pantallas]; `documento` es el ticket o la factura ya armados.
 */
class ControladorReportes(private val platform: Plataforma, private val repo: Repositorio, private val reportes: Reportes) {
    companion object {
        /**
         * Controlador sends these screens here. The "credito" and "monedero" screens need
         * `detalle`, set by the actions of the same name.
         */
        val pantallas = setOf("series", "movimientos", "creditos", "credito", "monederos", "monedero", "facturas", "bitacora", "documento")
        /**
         * Only these actions reach `accion`. Any other name returns null.
         */
        val acciones = setOf("filtrosAplicar", "filtrar", "movimientosReporte", "movimientosCompartir", "credito", "monedero", "facturaXml", "reporteHtml", "exportar", "compartirReporte")
    }

    /**
     * Snapshot of one card report as shown: its rows, its column key and header pairs, and its
     * filter text.
     */
    private class Vista(val tipo: String, val titulo: String, val filas: List<Map<String, Any?>>, val columnas: List<Pair<String, String>>, val filtro: String)

    /**
     * Raw filter values as merged by `FiltrosOperativos.aplicar`, kept for the whole session.
     */
    private var filtros: Map<String, Any?> = emptyMap()
    /**
     * Id of the client or wallet opened from a list.
     */
    private var detalle = ""
    /**
     * HTML of the last ticket, invoice or movements summary.
     */
    private var documento = ""
    /** Lo último que se mostró de cada reporte, por su `reportKey`, para la copia que se comparte. */
    private val vistos = mutableMapOf<String, Vista>()

    private fun call(op: String, p: Map<String, Any?> = emptyMap()) = platform.call(op, Json.stringify(p))
    private fun ahora() = Json.obj(call("now")).text("timestamp")
    /**
     * The first ten characters of the platform timestamp, passed as today's default to the
     * filters.
     */
    private fun hoy() = ahora().take(10)
    private fun compartir(titulo: String, html: String) { call("share", mapOf("name" to "$titulo.html", "content" to html, "mime" to "text/html")) }

    /** Encabezados y valores de las columnas de la vista; un campo con coma, comilla o salto de línea va entre comillas. */
    private fun csv(v: Vista) = (listOf(v.columnas.map { it.second }) + v.filas.map { r -> v.columnas.map { r.text(it.first) } }).joinToString("\n") { linea ->
        linea.joinToString(",") { c -> if (c.any { it in ",\"\r\n" }) "\"${c.replace("\"", "\"\"")}\"" else c }
    }

    private fun filtro(): Filtro {
        // No new values are applied here, only today's date, so the same saved filters yield the
        // same Filtro on any day they set explicit dates.
        val f = FiltrosOperativos.aplicar(filtros, emptyMap(), hoy())
        return Filtro(f.text("desde"), f.text("hasta"), f.int("empresa"), f.int("bodega"), f.int("caja"), f.int("serie"), f.bool("horas"),
            f.text("horaDesde"), f.text("horaHasta"), f.bool("archivo"), f.int("corte"), f.bool("fechas", true), f.bool("corteFinal"))
    }

    /**
     * Only ids above 0 appear. Example: empresa 1, bodega 0, caja 3, archivo on, corte 0 gives
     * "<desde> — <hasta> · Empresa 1 · Caja 3 · Archivo".
     */
    private fun resumen(f: Filtro) = (listOf(if (f.fechas) "${f.desde} — ${f.hasta}" else "Todas las fechas") +
        listOf("Empresa" to f.empresa, "Bodega" to f.bodega, "Caja" to f.caja, "Serie" to f.serie).filter { it.second > 0 }.map { "${it.first} ${it.second}" } +
        listOfNotNull("Archivo".takeIf { f.archivo }, "Corte ${f.corte}".takeIf { f.corte > 0 })).joinToString(" · ")

    /** La pantalla a la que lleva la acción, o null para quedarse en la actual. */
    fun accion(a: String, p: Map<String, Any?>): String? = when (a) {
        "filtrosAplicar" -> { filtros = FiltrosOperativos.aplicar(filtros, p, hoy()); null }
        "movimientosReporte", "movimientosCompartir" -> {
            // One checkbox per summary option, read as booleans.
            val valores = ResumenesUi.opciones.associate { it.key to p.bool(it.key) }
            // The choices are stored so the movements screen reopens with the same options ticked.
            call("set", mapOf("key" to "resumenMovimientos", "value" to ResumenesUi.compacta(valores)))
            val f = filtro()
            // The "resumen" option is not queried; every other ticked option runs one movements
            // query.
            val secciones = ResumenesUi.opciones.map { it.key }.filter { it != "resumen" && valores.bool(it) }.associateWith { reportes.movimientos(f, it) }
            documento = ResumenesUi.documento(valores, secciones, resumen(f), ahora())
            // Sharing keeps the current screen; the report action opens the document.
            if (a == "movimientosCompartir") { compartir("Resumen de movimientos", documento); null } else "documento"
        }
        "credito", "monedero" -> { detalle = p.text("id"); a }
        "facturaXml" -> { documento = Documentos.factura(reportes.xml(p.int("id"), filtros.bool("archivo"))); "documento" }
        "reporteHtml", "exportar", "compartirReporte" -> {
            // Exporting needs a report drawn earlier in this session. Otherwise the user is asked
            // to open it again.
            val v = vistos[p.text("reportKey")] ?: error("Abre el reporte de nuevo")
            // Built on demand, so the CSV export does not render HTML.
            fun html() = ReportesTarjetasUi.documento(v.tipo, v.titulo, v.filas, v.columnas, repo.datosEmpresa(), v.filtro, ahora())
            when (a) {
                "reporteHtml" -> { documento = html(); "documento" }
                "exportar" -> { call("share", mapOf("name" to "${v.titulo}.csv", "content" to csv(v), "mime" to "text/csv")); null }
                else -> { compartir(v.titulo, html()); null }
            }
        }
        else -> null
    }

    private fun tarjetas(tipo: String, titulo: String, filas: List<Map<String, Any?>>, columnas: List<Pair<String, String>>, filtro: String,
                         accion: String = "", clave: String = "", panel: String = "", reportKey: String = tipo): String {
        // The snapshot is replaced on each draw, so an export always matches the last view of that
        // key.
        vistos[reportKey] = Vista(tipo, titulo, filas, columnas, filtro)
        return ReportesTarjetasUi.render(tipo, titulo, filas, columnas, accion, clave, reportKey, panel)
    }

    fun pagina(pantalla: String): String {
        // The document is returned as prepared, with no page frame.
        if (pantalla == "documento") return documento
        val f = filtro()
        // Subtitle text for the credit and wallet lists, which filter by balance instead of dates.
        val saldo = if (filtros.bool("soloSaldo")) "Solo con saldo" else "Todos los saldos"
        // The balance variant limits the panel to a company and the balance switch and hides the
        // company field.
        fun panel(soloSaldo: Boolean = false) = FiltrosOperativos.panel(filtros, repo.terminal, hoy(), repo.empresas(), repo.bodegas(),
            repo.db.query("SELECT idempresa,idbodega,nocaja FROM generalescaja ORDER BY idempresa,idbodega,nocaja"), repo.series(),
            soloEmpresa = soloSaldo, soloSaldo = soloSaldo, mostrarEmpresa = !soloSaldo)
        // Both monedero tables use their own `reportKey`, so each can be exported by itself.
        val (titulo, html) = when (pantalla) {
            "series" -> "Resumen de series" to ResumenesUi.series(reportes.series(f), reportes.pagosSeries(f), panel(), resumen(f), ahora())
            "movimientos" -> "Resumen de movimientos" to ResumenesUi.movimientos(
                ResumenesUi.config(Json.obj(call("get", mapOf("key" to "resumenMovimientos"))).text("value")), panel(), resumen(f))
            "creditos" -> "Cartera de créditos" to tarjetas("creditos", "Cartera de créditos", reportes.creditos(filtros.bool("soloSaldo")),
                listOf("id" to "Cliente", "cliente" to "Nombre", "cargos" to "Cargos", "abonos" to "Abonos", "saldo" to "Saldo", "diferencia_dias" to "Días"), saldo, "credito", "id", panel(true))
            "credito" -> "Crédito del cliente $detalle" to tarjetas("credito", "Notas a crédito del cliente $detalle", reportes.credito(detalle.toIntOrNull() ?: 0),
                listOf("foliounico" to "Folio", "fecha" to "Fecha", "serie" to "Serie", "cargo" to "Cargo", "abono" to "Abono", "saldo" to "Saldo"), "Cliente $detalle")
            "monederos" -> "Monederos electrónicos" to tarjetas("monederos", "Monederos electrónicos", reportes.monederos(filtros.bool("soloSaldo")),
                listOf("foliounicomonedero" to "Monedero", "cliente" to "Cliente", "ingreso" to "Ingresos", "egreso" to "Egresos", "saldo" to "Saldo"), saldo, "monedero", "foliounicomonedero", panel(true))
            "monedero" -> "Monedero $detalle" to tarjetas("monedero", "Ingresos del monedero $detalle", reportes.monedero(detalle, false),
                listOf("fecha" to "Fecha", "foliounico" to "Folio", "concepto" to "Concepto", "metodo_de_pago" to "Pago", "importe" to "Importe"), "Monedero $detalle", reportKey = "monedero-ingresos") +
                tarjetas("monedero", "Egresos del monedero $detalle", reportes.monedero(detalle, true),
                    listOf("fecha" to "Fecha", "origen" to "Origen", "foliounico" to "Folio", "nota_concepto" to "Concepto", "importe" to "Importe"), "Monedero $detalle", reportKey = "monedero-egresos")
            "facturas" -> "Reporte de facturas" to tarjetas("facturas", "Reporte de facturas", reportes.facturas(f),
                listOf("serie" to "Serie", "folio" to "Folio", "timbrado" to "Timbrado", "nombre_cliente" to "Cliente", "rfc_factura" to "RFC", "uuid" to "UUID", "estatus" to "Estado", "importe" to "Importe"),
                resumen(f), "facturaXml", "id", panel())
            else -> "Bitácora de movimientos" to tarjetas("bitacora", "Bitácora de movimientos", reportes.bitacora(f),
                listOf("fecha" to "Fecha", "hora" to "Hora", "resumen" to "Operación", "detalle" to "Detalle", "autorizo" to "Autorizó", "importe" to "Importe"), resumen(f), panel = panel())
        }
        // The page gets the report style and a back button in the header.
        return Ui.page(titulo, repo.empleado?.nombre.orEmpty(), html).replace("<body>", "<body class='report-page'>")
            .replace("<header><h1>", "<header>${Ui.button("←", "atras", secondary = true)}<h1>")
    }
}
