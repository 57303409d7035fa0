package mx.com.nornelia.shared

/**
 * Works out the stock of a product for one company and warehouse. It adds the concentrated table
 * D1 to the day's movements, and it rebuilds D1, audits stock and records count adjustments.
 */
class Stock(private val repo: Repositorio) {
    /**
     * Name of the concentrated table D1. It is interpolated straight into SQL, either by replacing
     * {tabla} or by string templates.
     */
    private val d1 = "inventario_concentrado_global_d1"
    /**
     * Reads repo.db again on every access rather than keeping one handle.
     */
    private val db get() = repo.db

    fun listo(): Boolean {
        // If StockMovilLib_0, run with the D1 name, returns no rows, D1 is treated as not ready
        // and the second check is skipped.
        val e = db.query(OrigenSql.get("StockMovilLib_0"), d1); if (e.isEmpty()) return false
        // Ready only when the first row's "ok" column equals 1. A missing row gives null, which is
        // false. If StockMovilLib_1 throws, StockMovilLib_2 is tried instead, and its own failure
        // propagates.
        return runCatching { db.query(OrigenSql.get("StockMovilLib_1").replace("{tabla}", d1)).firstOrNull()?.int("ok")==1 }.getOrElse{db.query(OrigenSql.get("StockMovilLib_2").replace("{tabla}", d1)).firstOrNull()?.int("ok")==1}
    }

    fun regenerar() {
        // The generated id is checked to be exactly 32 hex characters before it is built into
        // table names, so nothing else can reach the SQL through it.
        val id=db.query("SELECT REPLACE(UUID(),'-','') AS id").first().text("id"); require(Regex("[a-fA-F0-9]{32}").matches(id))
        // Maps a template suffix to a SQL alias. For example, {fHoyLessMov} becomes " AND
        // mb.fecha<CURDATE()".
        val tabla="inventario_movil_$id"; val m=mapOf("Mov" to "mb","Mov2" to "mb2","V2" to "v2","IA" to "ia","IA2" to "ia2","CM" to "cm","OB" to "ob","VT" to "vt","AP" to "ap")
        // Resuelve los marcadores {nombre} de las plantillas SQL
        fun q(s:String)=s.replace(Regex("\\{([A-Za-z0-9_]+)\\}")) { match -> val k=match.groupValues[1]; when {k=="tablaOut"->tabla; k.startsWith("fHoyLess")->" AND ${m[k.removePrefix("fHoyLess")] ?: error("Alias de inventario desconocido")}.fecha<CURDATE()"; k.startsWith("fEmp")||k.startsWith("fBod")->""; else->error("Variable de inventario no resuelta: $k")} }
        // Runs outside the try, so a failure here does not drop the new table.
        db.execute(q(OrigenSql.get("StockMovilLib_25")))
        try {
            db.execute(q(OrigenSql.get("StockMovilLib_26"))); db.execute(q(OrigenSql.get("StockMovilLib_24")))
            // An empty result throws inside the try. The catch then drops the new table, and the
            // existing D1 stays untouched.
            require(db.query("SELECT COUNT(*) AS n FROM $tabla").first().long("n")>0) {"La regeneración no produjo registros; se conserva D1"}
            // Sustituye D1 por la tabla recién generada
            if (db.query(OrigenSql.get("StockMovilLib_0"), d1).isNotEmpty()) { val vieja="inventario_anterior_$id"; db.execute("RENAME TABLE $d1 TO $vieja,$tabla TO $d1"); db.execute("DROP TABLE $vieja") } else db.execute("RENAME TABLE $tabla TO $d1")
            repo.bitacora("REGENERAR INVENTARIO", "D1 regenerado desde NorneLia Kotlin")
        } catch (e: Exception) { runCatching { db.execute("DROP TABLE IF EXISTS $tabla") }; throw e }
    }

    /**
     * Calls detalle once per warehouse, so each entry costs a readiness check plus several
     * queries. The id joins company and warehouse, e.g. company 1 and warehouse 3 give "1:3".
     */
    fun sucursales(codigo: String, incluirProceso: Boolean = true): List<Map<String, Any?>> = repo.bodegas().map {
        val empresa = it.int("idempresa"); val bodega = it.int("idbodega"); val v = detalle(codigo, empresa, bodega, incluirProceso)
        mapOf("id" to "$empresa:$bodega", "empresa" to empresa, "bodega" to bodega, "nombre" to it.text("nombrebodega"), "stock" to v.text("total"), "compuesta" to v.text("unidadCompuesta"))
    }

    /**
     * Authorizes with level 45, then stores the current computed total as ultimostock under the
     * authorizing user returned by repo.autorizar and marks the item inventoried. No movement row
     * is written.
     */
    fun auditar(codigo: String, clave: String) { val u=repo.autorizar(45, clave); val d=detalle(codigo, repo.terminal.empresa, repo.terminal.bodega); db.execute("UPDATE almacen SET inventariado=1,ultimostock=%s,ultimoquemodifico=%s,fechaultimoincalmacen=NOW() WHERE codigo=%s", d.text("total"),u,codigo); repo.bitacora("AUDITORÍA DE INVENTARIO","Código: $codigo; existencia: ${d.text("total")}",u) }

    fun ajustar(codigo: String, encontrado: String, esperado: String, clave: String, empresa: Int = repo.terminal.empresa, bodega: Int = repo.terminal.bodega) {
        val supervisor = repo.autorizar(45, clave)
        val actual = Decimal.parse(detalle(codigo, empresa, bodega).text("total"))
        // The caller passes the stock it displayed. If another movement changed the total since
        // then, the adjustment is refused.
        if (actual != Decimal.parse(esperado)) throw IllegalArgumentException("La existencia cambió. Consulta nuevamente antes de ajustar.")
        // A negative count is clamped to zero.
        val nuevoRaw = Decimal.parse(encontrado); val nuevo = if (nuevoRaw < Decimal.ZERO) Decimal.ZERO else nuevoRaw
        // For non-fractional products, the count's units must be a multiple of 10000, matching the
        // "whole pieces" message.
        if (!repo.producto(codigo).bool("productofraccionario") && nuevo.units % 10000 != 0L) throw IllegalArgumentException("Captura piezas enteras")
        // If stock is 10 and the count is 7, delta0 is -3, esAjuste is true and delta is 3. If the
        // count is 12, delta0 is 2 and delta is 2.
        val delta0 = nuevo - actual; val esAjuste = delta0 < Decimal.ZERO; val delta = if (esAjuste) Decimal.ZERO - delta0 else delta0
        // The status is 0 for no change, -1 for a shortage and -2 for a surplus. It is written as
        // idconcepto, and a separate final status of 0, 2 or 1 is derived from the same case.
        val status = if (delta0 == Decimal.ZERO) 0 else if (esAjuste) -1 else -2
        val t = repo.terminal.copy(empresa,bodega)
        // The current date's digits in day, month, two-digit-year order, cast to an integer, so a
        // leading zero of the day is lost.
        val folio=db.query("SELECT CAST(DATE_FORMAT(CURDATE(),'%d%m%y') AS UNSIGNED) AS folio").first().int("folio")
        // For example, warehouse 3 and company 1 give "A<folio>B3E1".
        val folioAjuste= "A${folio}B${t.bodega}E${t.empresa}"
        // The movement row is written first. movalta is 0 for a shortage and 1 for a surplus, and
        // the quantity is always the absolute delta.
        db.execute("INSERT INTO movbodega(stockactual,ultimostock,fechaultimostock,codigo,cantidad,idalmacen,fecha,hora,movalta,movinventariado,idconcepto,idencturno,numtransferencia,tipocomprobante,idempresa,idcajero,foliocompra,idcajacaptura,status) VALUES(%s,%s,NOW(),%s,%s,%s,CURDATE(),CURTIME(),%s,1,%s,%s,%s,'ajuste',%s,%s,%s,%s,%s)", nuevo.sql(), actual.sql(), codigo, delta.sql(), t.bodega, if(esAjuste) 0 else 1, status, supervisor, folio, t.empresa, repo.empleado!!.id, folioAjuste, t.caja, if(status==0)0 else if(esAjuste)2 else 1)
        // The shortage goes into faltantes and the surplus into sobrantes, and the other column
        // gets 0. Any failure here is rethrown with the folio, because the movement already exists
        // and repeating the call would insert a second one.
        try { db.execute("UPDATE almacen SET diferenciaactual=%s,ultimostock=%s,inventariado=1,ultimoquemodifico=%s,fechaultimoincalmacen=NOW(),faltantes=IFNULL(faltantes,0)+%s,sobrantes=IFNULL(sobrantes,0)+%s WHERE codigo=%s", delta0.sql(), actual.sql(), supervisor, if(esAjuste) delta.sql() else "0", if(!esAjuste) delta.sql() else "0", codigo); repo.bitacora("AJUSTE DE INVENTARIO","Código: $codigo; anterior: ${actual.sql()}; contado: ${nuevo.sql()}; folio: $folioAjuste",supervisor) }
        catch(e:Exception){ throw IllegalStateException("El movimiento de inventario se guardó, pero falta actualizar su auditoría. Revisa el folio $folioAjuste en el host antes de repetir: ${e.message}") }
    }

    fun sucursalesProducto(codigo: String): List<Map<String, Any?>> {
        if (!listo()) throw IllegalArgumentException("El inventario global D1 no existe o no es de hoy. Usa Regenerar inventario para actualizarlo.")
        // Collects every company and warehouse pair that has the code, either in D1 or in the
        // source tables below.
        val f = mutableListOf("SELECT empresa AS idempresa,bodega AS idbodega FROM $d1 WHERE codigo=%s")
        // Each subquery has exactly one %s for the code and keeps only positive ids. Unless hoy is
        // false, it also keeps only today's rows.
        fun origen(t: String, e: String, b: String, cond: String = "", hoy: Boolean = true) { f += "SELECT $e AS idempresa,$b AS idbodega FROM $t WHERE codigo=%s AND $e>0 AND $b>0 ${if(hoy)"AND fecha=CURDATE()" else ""} $cond" }
        origen("movbodega","idempresa","idalmacen","AND transferenciadesactivada=0"); origen("movbodega2","idempresa","idalmacen","AND transferenciadesactivada=0")
        // ventas2archivo is searched across all dates, not just today.
        origen("ventas2","idempresa","numeroalmacen","AND ticketcancelado<>1"); origen("ventas2archivo","idempresa","numeroalmacen","AND ticketcancelado=0",false)
        origen("ventastemp","idempresa","numeroalmacen"); origen("ingredientesafectados","empresa","almacen")
        origen("apartados2","idempresa","numeroalmacen","AND statusind=0 AND cancelado=0 AND entregado=0"); origen("cambiosmercancia","idempresa","idbodega","AND cancelado=0"); origen("obsequiosconsignacion","idempresa","idbodega","AND cancelado=0")
        // UNION removes duplicate pairs. A warehouse with a blank or missing name is shown as
        // "LOCAL".
        val sql = "SELECT k.idempresa,k.idbodega,MAX(CONCAT(k.idempresa,' - ',IFNULL(g.rfc,''))) AS empresa_nombre,MAX(CONCAT(k.idbodega,' - ',IFNULL(NULLIF(b.nombrebodega,''),'LOCAL'))) AS bodega_nombre FROM (${f.joinToString(" UNION ")}) k LEFT JOIN generales g ON g.id=k.idempresa LEFT JOIN generalesbodega b ON b.idempresa=k.idempresa AND b.idbodega=k.idbodega GROUP BY k.idempresa,k.idbodega ORDER BY k.idempresa,k.idbodega"
        // One copy of the code is passed for each subquery, in the same order as the %s
        // placeholders.
        return db.query(sql,*Array(f.size){codigo}).map { r -> val e=r.int("idempresa"); val b=r.int("idbodega"); val v=detalle(codigo,e,b); mapOf("empresa" to e,"bodega" to b,"nombre_empresa" to r.text("empresa_nombre"),"nombre" to r.text("bodega_nombre"),"stock" to v.text("total")) }
    }

    fun detalle(codigo: String, empresa: Int, bodega: Int, incluirProceso: Boolean = true): Map<String, Any?> {
        require(listo()) {"El inventario D1 necesita regenerarse. Usa Regenerar inventario con autorización."}
        // If D1 has no row for this product and location, the base is empty and every base term
        // counts as zero.
        val base = db.query(OrigenSql.get("StockMovilLib_4").replace("{tabla}", d1), codigo, empresa, bodega).firstOrNull() ?: emptyMap()
        val sel = mutableListOf<String>(); val args = mutableListOf<Any?>()
        // Builds one scalar subquery per term and appends three arguments in the order code,
        // company, warehouse. With hoy false, "AND 1=0" makes the sum empty, so COALESCE yields 0
        // and only D1 contributes.
        fun part(nombre: String, expr: String, from: String, alias: String, codigoCol: String = "codigo", extra: String = "", empresaCol: String="idempresa", bodegaCol: String="idalmacen", hoy: Boolean=true) { sel += "COALESCE((SELECT SUM($expr) FROM $from WHERE $codigoCol=%s AND $alias.$empresaCol=%s AND $alias.$bodegaCol=%s ${if(hoy)"AND $alias.fecha=CURDATE()" else "AND 1=0"} $extra),0) AS $nombre"; args.addAll(listOf(codigo,empresa,bodega)) }
        part("altas","mb.cantidad","movbodega mb","mb","mb.codigo","AND mb.movalta=1 AND mb.transferenciadesactivada=0"); part("bajas_mb","mb.cantidad","movbodega mb","mb","mb.codigo","AND mb.movalta=0 AND mb.transferenciadesactivada=0"); part("altas2","mb2.cantidad","movbodega2 mb2","mb2","mb2.codigo","AND mb2.movalta=1 AND mb2.transferenciadesactivada=0"); part("bajas2","mb2.cantidad","movbodega2 mb2","mb2","mb2.codigo","AND mb2.movalta=0 AND mb2.transferenciadesactivada=0")
        part("ventas_def","v2.cantidad","ventas2 v2","v2","v2.codigo","AND v2.ticketcancelado<>1",bodegaCol="numeroalmacen"); part("ventas_arch","va.cantidad","ventas2archivo va","va","va.codigo","AND va.ticketcancelado=0",bodegaCol="numeroalmacen",hoy=false)
        // Ingredient use is recipe quantity times quantity sold. For example, 0.25 per unit across
        // 4 units sold gives 1.
        part("consumidosvtas","ing.cantidad*v2.cantidad","ventas2 v2 JOIN ingredientes ing ON ing.codigomadre=v2.codigo","v2","ing.codigo","AND v2.ticketcancelado<>1",bodegaCol="numeroalmacen"); part("afectados_pos","ia.cantidad","ingredientesafectados ia","ia","ia.codigo","AND ia.ticketcancelado=0",empresaCol="empresa",bodegaCol="almacen"); part("afectados_neg","ia2.cantidad","ingredientesafectados ia2","ia2","ia2.codigo","AND ia2.ticketcancelado=1",empresaCol="empresa",bodegaCol="almacen")
        part("cambios","cm.cantidad","cambiosmercancia cm","cm","cm.codigo","AND cm.cancelado=0",bodegaCol="idbodega"); part("obsequios","ob.cantidad","obsequiosconsignacion ob","ob","ob.codigo","AND ob.cancelado=0",bodegaCol="idbodega"); part("apartados","ap.cantidad","apartados2 ap","ap","ap.codigo","AND ap.cancelado=0",bodegaCol="numeroalmacen")
        // Tickets still in progress are counted only when incluirProceso is true.
        if (incluirProceso) { part("vtemp","vt.cantidad","ventastemp vt","vt","vt.codigo","",bodegaCol="numeroalmacen"); part("ctemp","ing.cantidad*vt.cantidad","ventastemp vt JOIN ingredientes ing ON ing.codigomadre=vt.codigo","vt","ing.codigo","",bodegaCol="numeroalmacen") }
        // A SELECT with no FROM returns a single row holding every subquery.
        val row = db.query("SELECT ${sel.joinToString(",")}", *args.toTypedArray()).first()
        // Suma lo concentrado en D1 con los movimientos del día
        fun dec(m: Map<String, Any?>, s: String)=Existencia.parse(m.text(s).ifEmpty{"0"})
        val altas=dec(base,"altas")+dec(row,"altas")+dec(row,"altas2"); val bajas=dec(base,"bajas")+dec(row,"bajas_mb")+dec(row,"bajas2"); val ventas=dec(base,"ventas2")+dec(row,"ventas_def"); val va=dec(base,"ventas2archivo")+dec(row,"ventas_arch"); val cv=dec(base,"consumidos")+dec(row,"consumidosvtas"); val pos=dec(base,"afectados_pos")+dec(row,"afectados_pos"); val neg=dec(base,"afectados_neg")+dec(row,"afectados_neg"); val cm=dec(base,"cambios")+dec(row,"cambios"); val ob=dec(base,"obsequios")+dec(row,"obsequios"); val ap=dec(base,"apartados")+dec(row,"apartados"); val vt=dec(base,"en_proceso")+dec(row,"vtemp")+dec(row,"ctemp")
        // Affected ingredients on live tickets subtract, and those on cancelled tickets add back.
        // For example, 20 in, 2 out and 5 sold give 13.
        val total = altas-bajas-ventas-va-cv-pos+neg-cm-ob-ap-vt
        // The rounding argument is 2 when flag2 is true and 1 otherwise, including when
        // StockMovilLib_5 returns no row.
        val flag=db.query(OrigenSql.get("StockMovilLib_5"), codigo).firstOrNull(); val totalRedondeado=total.redondear(if(flag?.bool("flag2")==true) 2 else 1)
        // Only when unidadescompone exceeds 1 is the rounded total multiplied by it and followed
        // by the unit. For example, a total of 3 with 12 gives 36 as formatted by money(). A blank
        // value becomes 0 and yields "".
        val un=db.query(OrigenSql.get("StockMovilLib_6"), codigo).firstOrNull() ?: emptyMap(); val compuesto = Decimal.parse(un.text("unidadescompone").ifBlank{"0"}).let { if(it>Decimal.parse("1")) Decimal.parse(totalRedondeado.sql()).times(it).money()+" "+un.text("unidad") else "" }
        // The linked map keeps key order. Only "total" is rounded; the component terms are
        // returned unrounded.
        return linkedMapOf("altas" to altas.sql(),"bajas" to bajas.sql(),"ventas" to ventas.sql(),"ventasArchivo" to va.sql(),"consumidos" to cv.sql(),"afectados_pos" to pos.sql(),"afectados_neg" to neg.sql(),"cambios" to cm.sql(),"obsequios" to ob.sql(),"apartados" to ap.sql(),"enProceso" to vt.sql(),"unidadCompuesta" to compuesto,"total" to totalRedondeado.sql(),"empresa" to empresa,"bodega" to bodega,"codigo" to codigo)
    }
}
