/*
 * Builds SQL for cash, sales, credit, wallet, log and invoice reports, runs it through db.query
 * and returns each row as a map keyed by column name. Most methods ask a Filtro for a pair from
 * where(alias, ...): a condition fragment and its parameter list. They splice the fragment into an
 * inline query or into a template from ConsultasConcentrado or OrigenSql, then pass the parameters
 * as varargs in the same order the fragments appear. The archivo flag swaps in the archive tables
 * ventas2archivo, cajaentradas2 or documentos2.
 */
package mx.com.nornelia.shared

/** Consultas de reportes de caja y venta. */
class Reportes(private val db: Database) {
    /**
     * Picks the query by section name. "apartados" is built inline, "cancelados" is delegated, and
     * every other name is looked up in a fixed map, so any unknown name throws through error().
     */
    fun movimientos(f: Filtro, seccion: String): List<Map<String, Any?>> {
        if (seccion == "apartados") {
            // The apartados2 query never switches to an archive table, so archivo is forced to
            // false and corte is reset to 0. The blank entries in campos line up with the last two
            // column positions that the ventas and caja filters fill.
            val w = f.copy(archivo = false, corte = 0).where("a", campos = listOf("idempresa", "numeroalmacen", "", ""))
            val sql = "SELECT a.codigo,MAX(a.descripcion) AS descripcion,ROUND(SUM(a.cantidad),2) AS cantidad,a.folioventa AS folioapartado FROM apartados2 a WHERE a.entregado=0 AND a.cancelado=0 AND a.statusind<>1 AND IFNULL(a.statusgen,0)=0 ${w.first} GROUP BY a.codigo,a.folioventa,a.foliounico ORDER BY MAX(a.descripcion),a.codigo,a.folioventa"
            return db.query(sql, *w.second.toTypedArray())
        }
        if (seccion == "cancelados") return cancelados(f)
        // For example, "familias" resolves to the key "CargarVentasPorFamiliaAsync", which must
        // then exist in ConsultasConcentrado.queries.
        val consulta = mapOf("codigos" to "CargarVentasPorCodigoAsync", "familias" to "CargarVentasPorFamiliaAsync", "pagos" to "CargarIngresosPorTipoAsync", "ingresos" to "CargarIngresosAsync", "gastos" to "CargarGastosAsync", "taras" to "CargarTarasReporteAsync")[seccion] ?: error("Sección de movimientos desconocida")
        val plantilla = ConsultasConcentrado.queries[consulta] ?: error("Consulta no encontrada")
        val vFiltro = f.where("v")
        // The caja filter names its own columns on alias ce, while the ventas filter uses the
        // Filtro defaults on alias v.
        val cFiltro = f.where("ce", campos = listOf("idempresa", "idbodega", "idcaja", "idserie"))
        // Both placeholders are always replaced, and replacing text that a template lacks changes
        // nothing, so one method serves sales-based and cash-based templates.
        val sql = plantilla.replace("{tablaVentas}", if (f.archivo) "ventas2archivo" else "ventas2")
            .replace("{tablaCaja}", if (f.archivo) "cajaentradas2" else "cajaentradas")
            .replace("{filtroVentas}", vFiltro.first).replace("{filtroCaja}", cFiltro.first)
        // Los parámetros corresponden al filtro que usa la plantilla original.
        return db.query(sql, *(if (plantilla.contains("{filtroVentas}")) vFiltro.second else cFiltro.second).toTypedArray())
    }

    fun cancelados(f: Filtro): List<Map<String, Any?>> {
        // The partial-cancellation filter is keyed on fechacancelacion and horacancelacion, so
        // those rows are filtered by when they were cancelled.
        val v = f.where("v"); val ce = f.where("ce", campos = listOf("idempresa", "idbodega", "idcaja", "idserie")); val pc = f.where("pc", "fechacancelacion", "horacancelacion", listOf("idempresa", "idbodega", "idcaja", "idserie"))
        val tv = if (f.archivo) "ventas2archivo" else "ventas2"; val tc = if (f.archivo) "cajaentradas2" else "cajaentradas"
        // Each UNION ALL branch yields tipo, caja, folio, fecha, concepto and importe in that
        // order, and the column names come from the first branch. The trailing ORDER BY sorts the
        // whole union, newest first. "WHERE 1=1" gives the third branch a condition to which its
        // fragment can be appended.
        val sql = "SELECT 'VENTA CANCELADA' AS tipo,v.nocaja AS caja,v.foliounico AS folio,TIMESTAMP(v.fecha,v.hora) AS fecha,IFNULL(MAX(a.nombre),'SIN DESCRIPCIÓN') AS concepto,ROUND(SUM(v.cantidad*v.preciovendido),2) AS importe FROM $tv v LEFT JOIN almacen a ON a.codigo=v.codigo WHERE v.ticketcancelado=1 ${v.first} GROUP BY v.foliounico,v.fecha,v.hora,v.idempresa,v.numeroalmacen,v.nocaja,v.serieticket " +
            "UNION ALL SELECT 'INGRESO/GASTO CANCELADO',ce.idcaja,ce.foliounico,TIMESTAMP(ce.fecha,ce.hora),CONCAT_WS(' / ',ce.concepto,ce.memo),ROUND(ABS(ce.importe),2) FROM $tc ce WHERE ce.ingresocancelado=1 ${ce.first} " +
            "UNION ALL SELECT 'PRODUCTO CANCELADO PARCIAL',pc.idcaja,pc.foliounico,TIMESTAMP(pc.fechacancelacion,pc.horacancelacion),CONCAT(ABS(pc.cantidad),' × ',IFNULL(NULLIF(pc.descripcion,''),pc.codigo),' / ',IFNULL(pc.motivo,'')),ROUND(ABS(pc.importe),2) FROM productos_cancelados pc WHERE 1=1 ${pc.first} ORDER BY fecha DESC,folio"
        // The parameters are concatenated as ventas, caja, then cancellations, matching the order
        // of the three fragments in the SQL.
        return db.query(sql, *(v.second + ce.second + pc.second).toTypedArray())
    }

    fun pagosSeries(f: Filtro): List<Map<String, Any?>> {
        val filtro = f.where("ce", campos = listOf("idempresa", "idbodega", "idcaja", "idserie"))
        // Only positive, non-cancelled, non-reference cash entries are summed. Each total is
        // grouped by company, warehouse, series and the trimmed nota, and a blank nota is shown as
        // 'SIN DOCUMENTO'.
        val sql = "SELECT ce.idempresa,ce.idbodega AS bodega,ce.idserie AS serie,IFNULL(st.pfs,0) AS pfs,IFNULL(NULLIF(TRIM(ce.nota),''),'SIN DOCUMENTO') AS tipo,ROUND(SUM(ce.importe),2) AS importe FROM ${if (f.archivo) "cajaentradas2" else "cajaentradas"} ce LEFT JOIN st ON st.id=ce.idserie WHERE ce.soloreferencia=0 AND ce.ingresocancelado=0 AND IFNULL(ce.idorigen,0)<>21 AND ce.importe>0 ${filtro.first} GROUP BY ce.idempresa,ce.idbodega,ce.idserie,st.pfs,tipo ORDER BY ce.idempresa,ce.idbodega,ce.idserie,tipo"
        return db.query(sql, *filtro.second.toTypedArray())
    }

    /**
     * When soloSaldo is false the {having} placeholder is removed, so every wallet is listed.
     */
    fun monederos(soloSaldo: Boolean): List<Map<String, Any?>> =
        db.query(OrigenSql["MonederoMovilService_0"].replace("{having}", if (soloSaldo) "HAVING saldo >= 0.01" else ""))

    /**
     * The income template binds folio twice, while the egresos template binds it once.
     */
    fun monedero(folio: String, egresos: Boolean): List<Map<String, Any?>> =
        if (egresos) db.query(OrigenSql["MonederoMovilService_2"], folio) else db.query(OrigenSql["MonederoMovilService_1"], folio, folio)

    fun creditos(soloSaldo: Boolean): List<Map<String, Any?>> {
        // Each template is cut to the text after its first "SELECT", trimmed and stripped of a
        // trailing ";" so it can be nested in parentheses. The first "clavecliente," is aliased to
        // idcliente.
        val compras = "SELECT " + OrigenSql["CarteraCreditosMovilService_4"].substringAfter("SELECT").trim().removeSuffix(";")
            .replaceFirst("clavecliente,", "clavecliente AS idcliente,")
        val pagos = "SELECT " + OrigenSql["CarteraCreditosMovilService_5"].substringAfter("SELECT").trim().removeSuffix(";")
        // The pagos subquery is inserted as a derived table named pagos inside pagosf.
        val pagosf = ("SELECT" + OrigenSql["CarteraCreditosMovilService_6"].substringAfter("SELECT")).trim().removeSuffix(";").replace("{tablapagos}", "($pagos) pagos")
        val sql = OrigenSql["CarteraCreditosMovilService_8"].replace("{tablacompras}", "($compras)").replace("{tablapagosf}", "($pagosf)").replace("{having}", if (soloSaldo) "HAVING saldo>=0.01" else "")
        return db.query(sql)
    }

    /**
     * The same id is bound to both parameters of the template.
     */
    fun credito(id: Int): List<Map<String, Any?>> = db.query(OrigenSql["CarteraCreditosMovilService_9"], id, id)

    fun bitacora(f: Filtro): List<Map<String, Any?>> {
        // The fourth column is blank, so the log is never filtered by series. The fragment is
        // appended to the end of the template, and newest ids come first.
        val w = f.where("master", campos = listOf("idempresa", "idbodega", "idcaja", ""))
        return db.query(OrigenSql["BitacoraMovilService_0"] + w.first + " ORDER BY master.id DESC", *w.second.toTypedArray())
    }

    fun series(f: Filtro): List<Map<String, Any?>> {
        val v = f.where("v"); val tv = if (f.archivo) "ventas2archivo" else "ventas2"
        // The bodega label is the bare warehouse number when the name is missing, blank, or just
        // repeats "3" or "1-3" for warehouse 3 of company 1; otherwise it reads like "3 - Centro".
        val sql = "SELECT v.idempresa,v.numeroalmacen AS idbodega,CASE WHEN gb.nombrebodega IS NULL OR TRIM(gb.nombrebodega) IN ('',CONCAT(v.numeroalmacen),CONCAT(v.idempresa,'-',v.numeroalmacen)) THEN CONCAT(v.numeroalmacen) ELSE CONCAT(v.numeroalmacen,' - ',gb.nombrebodega) END AS bodega,v.serieticket AS serie,IFNULL(st.pfs,0) AS pfs,ROUND(SUM(v.cantidad*v.preciovendido),2) AS vendido FROM $tv v LEFT JOIN generalesbodega gb ON gb.idempresa=v.idempresa AND gb.idbodega=v.numeroalmacen LEFT JOIN st ON st.id=v.serieticket WHERE v.ticketcancelado=0 AND IFNULL(v.serieticket,0)>0 ${v.first} GROUP BY v.idempresa,v.numeroalmacen,gb.nombrebodega,v.serieticket,st.pfs ORDER BY v.idempresa,v.numeroalmacen,v.serieticket"
        return db.query(sql, *v.second.toTypedArray())
    }

    fun facturas(f: Filtro): List<Map<String, Any?>> {
        // Documents are filtered by their original date and time and by idcajafactura in the
        // register slot.
        val w = f.where("documentos", "fechaoriginal", "horaoriginal", listOf("idempresa", "idbodega", "idcajafactura", "idserie"))
        // The tipocomprobante letter is mapped to a label, for example 'E' to 'NOTA CRÉDITO', and
        // otherwise falls back to tipodedocumento. {filtroEmpresa} is emptied, so only w restricts
        // companies.
        val sql = OrigenSql["FacturacionMovilService_0"].replace("{tabla}", if (f.archivo) "documentos2" else "documentos")
            .replace("{CampoTipoDocumento()}", "CASE UPPER(IFNULL(documentos.tipocomprobante,'')) WHEN 'I' THEN 'FACTURA' WHEN 'E' THEN 'NOTA CRÉDITO' WHEN 'T' THEN 'TRASLADO' WHEN 'P' THEN 'COMPLEMENTO' WHEN 'N' THEN 'NÓMINA' WHEN 'R' THEN 'RETENCIÓN' ELSE IFNULL(documentos.tipodedocumento,'') END")
            .replace("{filtroFecha}", "1=1 ${w.first}").replace("{filtroEmpresa}", "")
        return db.query(sql, *w.second.toTypedArray())
    }

    /**
     * The table is swapped by plain text replacement, so a template without the exact text "FROM
     * ventas2 v" keeps its table.
     */
    fun nota(folio: String, archivo: Boolean): List<Map<String, Any?>> =
        db.query(OrigenSql["NotaDetalleMovilControl_xaml_0"].replace("FROM ventas2 v", "FROM ${if (archivo) "ventas2archivo" else "ventas2"} v"), folio)

    fun pagosNota(folio: String, archivo: Boolean): List<Map<String, Any?>> =
        db.query(OrigenSql["NotaDetalleMovilControl_xaml_1"].replace("FROM cajaentradas ce", "FROM ${if (archivo) "cajaentradas2" else "cajaentradas"} ce"), folio)

    /**
     * Only the first row is used. A blank xmltexto falls through to archivoxml, and both blank
     * throws.
     */
    fun xml(id: Int, archivo: Boolean): String {
        val d = db.query(OrigenSql["FacturaPrinterMovil_1"].replace("{tabla}", if (archivo) "documentos2" else "documentos"), id).firstOrNull() ?: error("Documento no encontrado")
        var valor = text(d, "xmltexto").ifBlank { null } ?: text(d, "archivoxml").ifBlank { null } ?: error("El documento no tiene XML")
        // Hasta dos niveles de Base64 antes de llegar al XML.
        repeat(2) {
            // Leading BOM and whitespace are ignored only for this check. A value that already
            // starts with '<' is kept unchanged, so plain XML makes zero decodes and doubly
            // encoded XML makes two.
            val comienzo = valor.trimStart('\uFEFF', ' ', '\r', '\n', '\t')
            if (!comienzo.startsWith('<')) valor = Base64Codec.decode(valor).decodeToString()
        }
        // After two passes the value is returned whether or not it starts with '<'.
        return valor
    }
}
