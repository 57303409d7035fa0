/*
 * Looks up, loads, creates and saves rows of the almacen product table through the repository's
 * database, turning a typed or scanned code into a normalized key with the companion helpers.
 * buscar and confirmar handle search and lookup. obtener builds a product map whose price comes
 * from the company's price list and an optional per-warehouse price, then passes it through
 * CalculosProducto.calcular. nuevo returns a blank map for an unused code. guardar takes such a
 * map back, validates it, calls repo.autorizar with the given clave before writing, then inserts
 * or updates and logs the action with repo.bitacora.
 */
package mx.com.nornelia.shared

class GestionProductos(private val repo: Repositorio) {
    /**
     * The getter reads repo.db on each access instead of storing it, so it always uses whatever
     * the repository currently returns.
     */
    private val db get() = repo.db
    fun buscar(raw: String): List<Map<String, Any?>> {
        // A query shorter than 2 characters after trimming returns an empty list without touching
        // the database.
        val q = raw.trim(); if (q.length < 2) return emptyList()
        // Each whitespace-separated word becomes a wildcard gap, so "coca  lata" becomes
        // %coca%lata%, which matches values containing both words in that order.
        val like = "%" + q.split(Regex("\\s+")).joinToString("%") + "%"
        // Only rows with a non-blank code and name are kept. An exact code match sorts first, then
        // codes starting with the query, then names starting with it, then the rest by name,
        // capped at 120 rows.
        return db.query("SELECT UCASE(codigo) AS codigo,UCASE(nombre) AS nombre FROM almacen\n   WHERE (nombre LIKE %s OR codigo LIKE %s) AND codigo IS NOT NULL AND TRIM(codigo)<>''\n   AND nombre IS NOT NULL AND TRIM(nombre)<>''\n   ORDER BY CASE WHEN UCASE(TRIM(codigo))=UCASE(TRIM(%s)) THEN 0\n   WHEN UCASE(TRIM(codigo)) LIKE CONCAT(UCASE(TRIM(%s)),'%') THEN 1\n   WHEN UCASE(TRIM(nombre)) LIKE CONCAT(UCASE(TRIM(%s)),'%') THEN 2 ELSE 3 END,nombre LIMIT %s",
            like, like, q, q, q, 120)
    }

    /**
     * Returns the stored code only when the normalized code matches exactly, otherwise null.
     */
    fun confirmar(raw: String): String? = db.query("SELECT codigo FROM almacen WHERE codigo=%s LIMIT 1", codigo(raw)).firstOrNull()?.text("codigo")

    fun obtener(raw: String, empresa: Int, bodega: Int): Map<String, Any?> {
        val codigo = codigo(raw); if (codigo.isBlank()) throw IllegalArgumentException("Escribe o escanea un código")
        // The warehouse is LEFT JOINed, so a company without that warehouse still returns a row,
        // and the next check can tell it apart from a missing company.
        val config = db.query("SELECT IFNULL(g.listaprecios,0) AS lista,IFNULL(b.usapreciolocal,0) AS local,b.idbodega AS bodega_configurada,g.empresa,g.rfc,b.nombrebodega FROM generales g LEFT JOIN generalesbodega b ON b.idempresa=g.id AND b.idbodega=%s WHERE g.id=%s LIMIT 1", bodega, empresa).firstOrNull() ?: throw IllegalStateException("No se encontró la empresa seleccionada")
        if (config.int("bodega_configurada") <= 0) throw IllegalArgumentException("No se encontró la bodega de la empresa seleccionada")
        // lista is clamped to 0..5, and 0 means no list markup is applied.
        val lista = config.int("lista").coerceIn(0, 5); val local = config.bool("local")
        // With local prices enabled, a positive price from precios for this company and warehouse
        // wins over the catalogue price.
        var price = if (local) "IF(pr.precio IS NOT NULL AND pr.precio>0,pr.precio,a.precio)" else "a.precio"
        // List n reads column precio{n+1} as a percentage markup. For example, lista 2 with
        // precio3 = 10 on a base of 50 gives 50 + 50*0.10 = 55. A blank or zero percentage leaves
        // the base price.
        if (lista != 0) { val p = "IFNULL(NULLIF(TRIM(a.precio${lista + 1}),''),0)"; price = "IF(($p)=0,$price,$price+($price*(($p)/100)))" }
        // Parameter order must match the placeholders. Company and warehouse for the precios join
        // come before the WHERE code and are added only when that join is present.
        val p = mutableListOf<Any?>(); if (local) p.addAll(listOf(empresa, bodega)); p += codigo
        // nombre_ficha appends the long description, with the name removed from it, when that
        // description is longer than the name; otherwise it is just the name.
        val row = db.query("SELECT a.*,CAST(IF(CHAR_LENGTH(a.descripcionlarga)>CHAR_LENGTH(a.nombre),CONCAT(a.nombre,' ',REPLACE(a.descripcionlarga,a.nombre,'')),a.nombre) AS CHAR) AS nombre_ficha,\n   ROUND($price,2) AS precio_final,IFNULL(l.nombre,'') AS nombre_linea,IFNULL(m.nombre,'') AS nombre_modelo,\n   IFNULL(u.descripcion,'') AS nombre_unidadsat,IFNULL(s.descripcion,'') AS nombre_clavesat\n   FROM almacen a ${if (local) "LEFT JOIN precios pr ON pr.codigo=a.codigo AND pr.idempresa=%s AND pr.idbodega=%s" else ""}\n   LEFT JOIN linea l ON l.id=a.linea LEFT JOIN modelo m ON m.id=a.modelo\n   LEFT JOIN unidad u ON u.clave=a.clavedeunidadsat LEFT JOIN c_productosyservicios s ON s.clave=a.claveproductosat\n   WHERE a.codigo=%s LIMIT 1", *p.toTypedArray()).firstOrNull() ?: throw IllegalStateException("No se encontró el producto: $codigo")
        // Values on the right replace columns of the same name from the row. The name is cut to
        // 255 to fit the limit checked in guardar. precio shows the list or local final price, and
        // precio_catalogo keeps the catalogue price that guardar writes back while precio is unchanged.
        val base = row + mapOf("nombre" to row.text("nombre_ficha").ifBlank { row.text("nombre") }.take(255), "precio" to importe(row.text("precio_final").ifBlank { row.text("precio") }), "precio_catalogo" to row.text("precio"), "preciocto" to importe(row.text("preciocto")), "preciocostoreal" to importe(row.text("preciocostoreal")), "empresa_ficha" to empresa, "bodega_ficha" to bodega, "nombre_empresa" to "${empresa} - ${config.text("rfc")}", "nombre_bodega" to "${bodega} - ${config.text("nombrebodega")}", "lista" to lista, "precioLocal" to local, "codigoOriginal" to row.text("codigo"), "nuevo" to false)
        // Callers receive the result of CalculosProducto.calcular on the mapped row with calcular
        // set to final, not the raw map.
        return CalculosProducto.calcular(base + ("calcular" to "final"))
    }

    fun nuevo(raw: String): Map<String, Any?> {
        val codigo = codigo(raw); if (codigo.isBlank()) throw IllegalArgumentException("Captura o escanea un código")
        // A new code is rejected if any product already uses it as a main, supplier or reference
        // code.
        if (db.query("SELECT codigo FROM almacen WHERE codigo=%s OR codigo_proveedor=%s OR codigoreferencia=%s LIMIT 1", codigo, codigo, codigo).isNotEmpty()) throw IllegalArgumentException("Ese código ya existe como principal, proveedor o referencia")
        // Starting values for a new form: zero prices, 16.00 tax rate, piece unit and currency
        // 1/MXN. codigoOriginal is empty because no stored row exists yet.
        return mapOf("codigo" to codigo, "codigoOriginal" to "", "nuevo" to true, "precio" to "0.00", "preciocto" to "0.00", "preciocostoreal" to "0.00", "tiva" to "16.00", "ieps" to "0", "kgmpza" to "Pza", "productofraccionario" to false, "moneda" to 1, "monedacvl" to "MXN")
    }

    fun guardar(p: Map<String, Any?>, clave: String): String {
        val codigo = codigo(p.text("codigo")); val nuevo = p.bool("nuevo")
        if (codigo.isBlank() || p.text("nombre").isBlank()) throw IllegalArgumentException("Captura el código y la descripción del producto")
        if (p.text("nombre").length > 255 || p.text("kgmpza").length > 200) throw IllegalArgumentException("La descripción o la unidad es demasiado larga")
        // For an existing product the code must equal the codigoOriginal set by obtener, because
        // the UPDATE is keyed on it.
        if (!nuevo && codigo != p.text("codigoOriginal")) throw IllegalArgumentException("El código principal de un producto existente no se cambia aquí")
        // The fractional flag is accepted either as a boolean or as the integer 1.
        val fraccion = p.bool("productofraccionario") || p.int("productofraccionario") == 1; val fraccionario = if (fraccion) 1 else 0
        // codigo() pads short codes, so a fractional code always has at least 5 characters. For
        // example, 01234 passes but 123456 is rejected.
        if (fraccionario == 1 && codigo.length > 5) throw IllegalArgumentException("Los productos por kilo o fracción solo pueden usar códigos de máximo 5 caracteres")
        // A supplier code, when given, is normalized like the main code, including zero padding.
        val proveedor = p.text("codigo_proveedor").let { if (it.isBlank()) "" else codigo(it) }
        // The stored query receives the supplier code and then the product's own code, and any
        // returned row blocks the save.
        if (proveedor.isNotBlank() && db.query(OrigenSql.get("ProductoInfoCard_xaml_5"), proveedor, codigo).isNotEmpty()) throw IllegalArgumentException("El código proveedor [$proveedor] ya está asignado a otro producto")
        // If an existing product's price still equals the precio_final shown by obtener, the
        // catalogue price is written instead, so list markup or local price never lands in
        // almacen. For example, catalogue 50 shown as 55: saving 55 writes 50, while saving 60
        // writes 60.
        val precio = decimal(p.text("precio")).let { if (!nuevo && it == decimal(p.text("precio_final"))) decimal(p.text("precio_catalogo")) else it }; if (precio < Decimal.ZERO) throw IllegalArgumentException("El precio no puede ser negativo")
        // Authorization runs after all validation and before any write, and its result goes into
        // the log entry.
        val auth = repo.autorizar(47, clave)
        // The order must match both the INSERT columns after codigo and the UPDATE SET list. A
        // blank unit falls back to Kgm for fractional products or Pza otherwise, and a
        // non-positive currency falls back to 1.
        val valores = listOf(p.text("nombre").trim(), precio.sql(), p.text("kgmpza").ifBlank { if (fraccionario == 1) "Kgm" else "Pza" }, p.int("linea"), p.int("modelo"), fraccionario, decimal(p.text("tiva")).sql(), decimal(p.text("ieps")).sql(), decimal(p.text("preciocto")).sql(), decimal(p.text("preciocostoreal")).sql(), p.int("moneda", 1).let { if (it > 0) it else 1 }, p.text("monedacvl").ifBlank { "MXN" }, proveedor, p.text("clavedeunidadsat"), p.text("claveproductosat"))
        if (nuevo) {
            // The duplicate check is repeated at save time, since the code may have been taken
            // after nuevo ran.
            if (db.query("SELECT codigo FROM almacen WHERE codigo=%s OR codigo_proveedor=%s OR codigoreferencia=%s LIMIT 1", codigo, codigo, codigo).isNotEmpty()) throw IllegalArgumentException("Ese código ya existe. Actualiza el producto antes de continuar")
            // The 16 placeholders are codigo followed by the 15 valores.
            db.execute("INSERT INTO almacen(codigo,nombre,precio,kgmpza,linea,modelo,productofraccionario,tiva,ieps,preciocto,preciocostoreal,moneda,monedacvl,codigo_proveedor,clavedeunidadsat,claveproductosat) VALUES(${List(16) { "%s" }.joinToString(",")})", *(listOf(codigo) + valores).toTypedArray())
        } else {
            // A product deleted in the meantime is reported instead of running an UPDATE that
            // would match no row.
            if (db.query("SELECT codigo FROM almacen WHERE codigo=%s LIMIT 1", codigo).isEmpty()) throw IllegalArgumentException("El producto ya no existe. Actualiza antes de guardar")
            // codigo goes last to fill the WHERE placeholder.
            db.execute("UPDATE almacen SET nombre=%s,precio=%s,kgmpza=%s,linea=%s,modelo=%s,productofraccionario=%s,tiva=%s,ieps=%s,preciocto=%s,preciocostoreal=%s,moneda=%s,monedacvl=%s,codigo_proveedor=%s,clavedeunidadsat=%s,claveproductosat=%s WHERE codigo=%s", *(valores + codigo).toTypedArray())
        }
        repo.bitacora(if (nuevo) "ALTA PRODUCTO MOVIL" else "EDITAR PRODUCTO MOVIL", "$codigo · ${p.text("nombre")}", auth)
        return codigo
    }

    companion object {
        /**
         * Keeps only the text before " - ", so a pasted label like "42 - REFRESCO" yields its
         * code, then left-pads it with zeros to 5 characters: "42" becomes "00042" and "ABC"
         * becomes "00ABC". Blank input stays blank.
         */
        fun codigo(raw: String) = raw.trim().substringBefore(" - ").trim().let { if (it.isEmpty()) "" else it.padStart(5, '0') }
        /**
         * A comma is accepted as the decimal separator and blank means 0, so "12,5" parses as
         * 12.5.
         */
        fun decimal(raw: String) = Decimal.parse(raw.trim().replace(',', '.').ifBlank { "0" })
        /**
         * Formats the value with money() and removes the dollar sign.
         */
        fun importe(raw: String) = decimal(raw).money().replace("$", "")
    }
}
