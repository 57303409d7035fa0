/*
 * Runs the route-sales screens. Each event call changes a per-seller draft kept in the platform's
 * key-value storage, and render rebuilds the whole HTML page from that draft, the current screen
 * and the GPS status. A visit opens when a customer QR or a temporary-customer name is read at a
 * precise GPS fix. Items are priced by SQL against the client's price list, and closing the visit
 * needs a fix within 150 m of the arrival point. Saving first stores a "pendiente" order with
 * fixed identifiers and then sends it, so retries reuse the same uuid. In-memory caches hold
 * photos, the QR key and the order logo.
 */
package mx.com.nornelia.shared

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Any value that is not a map, including null or a list, becomes an empty map, so callers can read
 * fields without null checks.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any?.row(): Map<String, Any?> = (this as? Map<String, Any?>).orEmpty()

/**
 * Reads the draft's item list from the "partidas" key.
 */
internal fun items(m: Map<String, Any?>): List<Map<String, Any?>> = m["partidas"].rows()

/**
 * perfil is a function that is called again every time a key is built, so storage keys follow the
 * current profile instead of a value fixed at construction.
 */
class VentasRuta(private val repo: Repositorio, private val platform: Plataforma, private val perfil: () -> String) {
    // Screen name, screen arguments and the one-shot notice that render shows. All three live only
    // in memory; only the draft persists through load and save.
    private var screen = "inicio"; private var args = mapOf<String, Any?>(); private var aviso = ""
    // Every platform operation goes through here, with its parameters serialized as one JSON
    // string.
    private fun call(op: String, p: Map<String, Any?> = emptyMap()) = platform.call(op, Json.stringify(p))
    // Returns the stored "value" text for a key, read through the platform "get" operation.
    private fun get(k: String) = Json.obj(call("get", mapOf("key" to k))).text("value")
    private fun set(k: String, v: String) { call("set", mapOf("key" to k, "value" to v)) }
    // Draft storage key. For example, perfil "a", the default terminal and employee 7 give
    // "ruta_a_1_1_1_1_7". With no employee, the string template writes "null" in the last slot.
    private fun key() = "ruta_${perfil()}_${repo.terminal.empresa}_${repo.terminal.bodega}_${repo.terminal.caja}_${repo.terminal.serie}_${repo.empleado?.id}"
    // A blank stored value means no draft and yields an empty map, which every reader treats as an
    // idle state.
    private fun load(): Map<String, Any?> = get(key()).takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: emptyMap()
    private fun save(v: Map<String, Any?>) = set(key(), Json.stringify(v))
    // Removing dashes and lowercasing turns a standard UUID into 32 lowercase hex characters, the
    // form that compartir and detallePedido check with their regex.
    private fun uuid() = Json.obj(call("uuid")).text("id").replace("-", "").lowercase()
    // Returns a device identifier for this profile and terminal. It is created once and stored,
    // and later calls read the stored value.
    private fun device(): String {
        // The key embeds the Terminal's data-class text, so a change to any of its four fields,
        // serie included, produces and stores a different device identifier.
        val key = "ruta_dispositivo_${perfil()}_${repo.terminal}"
        return get(key).ifBlank { uuid().also { set(key, it) } }
    }
    // Seller pin, read from the JSON stored under "acceso_<perfil>". It is sent with route starts,
    // downloads and order saves.
    private fun pin() = Json.obj(get("acceso_${perfil()}")).text("pin")
    fun inicio() { screen = "inicio"; aviso = "" }

    // Back navigation: detalle goes to historial; cantidad, clientes, carrito and confirmar go to
    // catalogo; every other screen goes to inicio. The notice is cleared.
    fun atras() {
        screen = if (screen == "detalle") "historial" else if (screen in setOf("cantidad", "clientes", "carrito", "confirmar")) "catalogo" else "inicio"
        aviso = ""
    }

    // Asks the platform for the GPS state on every call, so each caller sees the current value.
    private fun gps(): Map<String, Any?> = Json.obj(call("rutaGpsStatus"))

    private fun editable() {
        // Every edit path calls this first. Once an order has a "pendiente" record, its items and
        // client stay frozen until the save completes or prices are refreshed.
        require(load()["pendiente"] == null) { "Este pedido está pendiente de confirmación. Reinténtalo con el mismo identificador desde Mi pedido." }
    }

    // Status text for an order card. The inline script added in render rewrites these same three
    // texts in the browser, so any change here must be copied there.
    private fun estadoPedido(r: Map<String, Any?>) = when (r.text("estado")) {
        "guardado" -> "Recibido en oficina · ${PedidoRutaHtml.folio(r)}"
        "revision" -> "Requiere revisión · ${r.text("aviso")}"
        else -> "Guardado en el teléfono · pendiente de envío automático"
    }

    // Builds one order card. The data-ruta-envio-id attribute lets the page script find the status
    // paragraph by uuid and refresh it. The creation time is cut to its first 16 characters.
    private fun tarjetaPedido(r: Map<String, Any?>, compartir: Boolean): String {
        val folio = PedidoRutaHtml.folio(r)
        return Ui.card("<div class='ruta-order'><div class='ruta-eyebrow'>${Ui.esc(folio)}</div>" + Ui.title(r.text("nombre_cliente").ifBlank { "Sin cliente" }) +
                "<p class='ruta-envio-estado' data-ruta-envio-id='${Ui.esc(r.text("uuid"))}'>${Ui.esc(estadoPedido(r))}</p>" +
                Ui.note("${r.text("creado").take(16)} · ${Decimal.parse(r.text("total")).money()}") +
                "<small class='ruta-reference'>Referencia: ${Ui.esc(r.text("foliounico"))}</small>" +
                (if (compartir) Ui.button("Ver detalle", "rutaDetalle", mapOf("uuid" to r.text("uuid")), true) + Ui.button("Compartir pedido", "rutaCompartir", mapOf("uuid" to r.text("uuid")), false) else "") + "</div>")
    }

    // Codes of fewer than five characters that are all digits are zero-padded to five: "42"
    // becomes "00042". "123456" and "12A" come back unchanged apart from trimming.
    private fun normalizarCodigo(codigo: String): String {
        val c = codigo.trim()
        return if (c.length < 5 && c.all { it.isDigit() }) c.padStart(5, '0') else c
    }

    private fun productos(codigos: List<String>, cliente: Long): List<Map<String, Any?>> {
        // Returning early avoids building an empty "IN ()" list, which SQL rejects.
        if (codigos.isEmpty()) return emptyList()
        val term = repo.terminal
        // Codes are normalized and deduplicated before building placeholders, so each code is
        // bound exactly once.
        val codigosNormalizados = codigos.map(::normalizarCodigo).distinct()
        val cond = "a.codigo IN (${codigosNormalizados.joinToString(",") { "%s" }})"
        // The base price is the bodega's local price when usapreciolocal is 1 and that price is
        // positive; otherwise it is a.precio. The base is then raised by the percentage in
        // precio2…precio6 chosen by lista 1…5 and rounded to 2 decimals. For example, a.precio 100
        // with lista 2 and precio3 10 gives 100 × 1.10 = 110.00. Lista 0 adds nothing.
        val formula = "ROUND(IF(COALESCE(g.usapreciolocal,0)=1 AND p.precio>0,p.precio,a.precio)*(1+(CASE cfg.lista WHEN 1 THEN IFNULL(a.precio2,0) WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) ELSE 0 END)/100),2)"
        // Arguments follow placeholder order: client id for its own list, empresa for the
        // generales fallback, then empresa and bodega for generalesbodega and again for precios,
        // then the codes. A lista outside 0…5 removes every row.
        return repo.db.query(
            "SELECT a.codigo,a.nombre,a.kgmpza,a.productofraccionario,$formula precio FROM almacen a CROSS JOIN (SELECT COALESCE((SELECT NULLIF(tomarprecionum,0) FROM clientes WHERE id=%s),(SELECT listaprecios FROM generales WHERE id=%s),0) lista) cfg LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s LEFT JOIN precios p ON p.codigo=a.codigo AND p.idempresa=%s AND p.idbodega=%s WHERE $cond AND COALESCE(a.codigodesactivado,0)=0 AND COALESCE(a.soloalmacen,1)=1 AND cfg.lista BETWEEN 0 AND 5",
            cliente, term.empresa, term.empresa, term.bodega, term.empresa, term.bodega,
            *codigosNormalizados.toTypedArray()
        )
    }

    private fun producto(codigo: String, cliente: Long) =
        productos(listOf(codigo), cliente).firstOrNull() ?: error("Producto no disponible o lista de precios no compatible: $codigo")

    // Re-prices every item in one query with the given client's list. Cantidad and nota are kept,
    // and a single unavailable product throws for the whole list.
    private fun actualizarPartidas(items: List<Map<String, Any?>>, cliente: Long): List<Map<String, Any?>> {
        val actuales = productos(items.map { it.text("codigo") }, cliente)
        return items.map { partida ->
            val producto = actuales.firstOrNull { it.text("codigo").equals(partida.text("codigo"), true) }
                ?: error("Producto no disponible: ${partida.text("codigo")}")
            // The product row supplies fresh name, price and flags, and the right-hand map keeps
            // the item's own quantity and note.
            producto + mapOf("cantidad" to partida.text("cantidad"), "nota" to partida.text("nota"))
        }
    }

    // Photo URIs by product code for the current scope. An empty string marks a code already
    // checked that has no image.
    private val fotosCache = LinkedHashMap<String, String>()
    // The perfil|terminal|time-slot scope that fotosCache belongs to.
    private var fotosScope = ""

    private fun fotos(rows: List<Map<String, Any?>>): Map<String, String> {
        // With the "usarFotos" setting off, or with no rows, no query runs and no card gets an
        // image.
        if (get("usarFotos") != "1" || rows.isEmpty()) return emptyMap()
        val timestamp = Json.obj(call("now")).text("timestamp")
        // The cache scope changes every fifth unit of the two characters after position 14.
        val slot = timestamp.take(14) + (timestamp.substring(14, 16).toIntOrNull() ?: 0) / 5
        val scope = "${perfil()}|${repo.terminal}|$slot"
        // A new profile, terminal or slot throws away every cached image, so stale photos are
        // dropped periodically.
        if (scope != fotosScope) { fotosScope = scope; fotosCache.clear() }
        val codigos = rows.map { it.text("codigo") }.distinct()
        // Only codes not yet cached are queried, so moving through pages of a search costs one
        // query per page of new codes.
        val faltantes = codigos.filterNot(fotosCache::containsKey)
        if (faltantes.isNotEmpty()) {
            val images = repo.db.catalogQuery("SELECT a.codigo,TO_BASE64((SELECT foto FROM fotosmercancia WHERE codigo=a.codigo AND foto IS NOT NULL AND LENGTH(foto)>0 LIMIT 1)) foto,TO_BASE64((SELECT imagen FROM imagenes WHERE codigo=a.codigo AND imagen IS NOT NULL AND LENGTH(imagen)>0 LIMIT 1)) imagen FROM almacen a WHERE a.codigo IN (${faltantes.joinToString(",") { "%s" }})", *faltantes.toTypedArray())
            // The foto column wins over imagen. A code with no image stores an empty string, so it
            // is not queried again within the scope.
            faltantes.forEach { codigo ->
                fotosCache[codigo] = images.asSequence().filter { it.text("codigo").equals(codigo, true) }.flatMap { sequenceOf(Imagenes.uri(it.text("foto")), Imagenes.uri(it.text("imagen"))) }.firstOrNull { it.isNotBlank() }.orEmpty()
            }
        }
        // This page's map is built before any eviction, so the images being returned survive the
        // cache reset below.
        val fotosPagina = codigos.associateWith { fotosCache[it].orEmpty() }
        // Keeps only the current page's images once the cache grows past 144 entries or 8 MiB.
        if (fotosCache.size > 144 || fotosCache.values.sumOf { it.length } > 8 * 1024 * 1024) {
            fotosCache.clear()
            fotosCache.putAll(fotosPagina)
        }
        return fotosPagina
    }

    // Catalog page query. Only items that are active and marked soloalmacen are returned, and the
    // day-of-week columns can show an item only on one weekday or hide it on one weekday.
    private fun catalogo(linea: Int, buscar: String, pagina: Int): List<Map<String, Any?>> {
        // The page bound keeps the offset at most 9 999 × 36.
        require(pagina in 1..10_000)
        val valores = mutableListOf<Any?>()
        var sql = if (linea > 0) { valores += linea; "SELECT a.codigo,a.nombre,a.kgmpza FROM almacen a WHERE COALESCE(a.soloalmacen,1)=1 AND COALESCE(a.codigodesactivado,0)=0 AND (COALESCE(a.taquillamostrardia,0)=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) AND (COALESCE(a.dianomostrar,0)=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE())) AND a.linea=%s" } else "SELECT a.codigo,a.nombre,a.kgmpza FROM almacen a WHERE COALESCE(a.soloalmacen,1)=1 AND COALESCE(a.codigodesactivado,0)=0 AND (COALESCE(a.taquillamostrardia,0)=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) AND (COALESCE(a.dianomostrar,0)=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE()))"
        // Each of up to 12 search words adds an AND clause, so every word must appear in the code
        // or in the case-insensitively collated name.
        for (word in buscar.trim().split(Regex("""\s+""")).filter { it.isNotBlank() }.take(12)) {
            sql += " AND (a.codigo LIKE %s OR CONVERT(a.nombre USING utf8mb4) COLLATE utf8mb4_general_ci LIKE CONVERT(%s USING utf8mb4) COLLATE utf8mb4_general_ci)"
            // Two values per word, one for each LIKE placeholder in the clause just added.
            valores += "%$word%"; valores += "%$word%"
        }
        // 36 rows per page, so page 3 skips (3 − 1) × 36 = 72 rows.
        sql += " ORDER BY a.nombre LIMIT 36 OFFSET ${(pagina - 1) * 36}"
        return repo.db.catalogQuery(sql, *valores.toTypedArray())
    }

    private fun recalcular(cliente: Long, nombre: String) {
        // Needs an editable draft. It re-prices every existing item for the new client, then
        // stores the client, the name and the new items. The "visita_qr" entry is removed.
        editable(); val actual = load(); val partidas = actualizarPartidas(items(actual), cliente)
        save((actual + mapOf("cliente" to cliente, "nombre_cliente" to nombre, "partidas" to partidas)) - "visita_qr")
    }

    // Adapts the shared product search markup by plain text replacement. Each replace only works
    // while ProductoFichaUi.buscador emits exactly those substrings; otherwise that change is
    // silently skipped.
    private fun buscador(q: String, linea: Int, clientes: Boolean) = ProductoFichaUi.buscador(q)
        .replace("data-action='productoBuscar'", "data-action='${if (clientes) "rutaClientes" else "rutaBuscarProducto"}'")
        .replace("data-product-search", "data-product-search data-ruta-search='${if (clientes) "clientes" else "productos"}' data-linea='$linea'")
        .replace("placeholder='Producto...'", "placeholder='${if (clientes) "Nombre o número de cliente…" else "Código o palabras del producto…"}'")
        .replace("data-action='escanear'", "data-action='rutaEscanear'")
        .replace("<div class='search-row'>", Ui.hidden("linea", linea) + "<div class='search-row'>")
        .let { if (clientes) it.replace(Ui.button("📷", "rutaEscanear", null, true), "") else it }

    private fun fichas(linea: Int, q: String, pagina: Int = 1): String {
        // The photo setting is read separately from the photo map, so cards show a "Sin imagen"
        // placeholder when photos are on and a product has none.
        val rows = catalogo(linea, q, pagina); val showPhotos = get("usarFotos") == "1"; val photos = fotos(rows)
        return (if (rows.isEmpty()) Ui.note("No hay productos con esta búsqueda. Prueba otra palabra o selecciona Todo.") else "") +
                "<div class='ruta-products'>" + rows.joinToString("") { r ->
                    val img = photos[r.text("codigo")].orEmpty().takeIf(String::isNotBlank)
                    val imagen = img?.let { "<img src='${Ui.esc(it)}' alt='${Ui.esc(r.text("nombre"))}' loading='lazy'>" } ?: if (showPhotos) "<div class='ruta-image-empty'>Sin imagen</div>" else ""
                    "<article class='card ruta-product'>$imagen<small>${Ui.esc(r.text("codigo"))}</small>${Ui.title(r.text("nombre"))}${Ui.note(r.text("kgmpza"))}${Ui.button("Elegir cantidad","rutaProducto",mapOf("codigo" to r.text("codigo")))}</article>"
                } + "</div>" + if (rows.size == 36) Ui.button("Más productos →", "rutaCatalogo", mapOf("buscar" to q, "linea" to linea, "pagina" to pagina + 1), true) else ""
    }

    // Client search. A blank query returns a prompt without querying. Otherwise each word must
    // match the name, the exact id or the phone, excluding clients with betado set, and at most 60
    // rows are returned.
    private fun fichasClientes(q: String): String {
        if (q.trim().isEmpty()) return Ui.note("Escribe para buscar clientes.")
        val words = q.trim().split(Regex("""\s+""")).filter(String::isNotBlank).take(12)
        val where = words.joinToString(" AND ") {
            "(CONVERT(nombre USING utf8mb4) COLLATE utf8mb4_general_ci LIKE CONVERT(%s USING utf8mb4) COLLATE utf8mb4_general_ci OR CAST(id AS CHAR)=%s OR telefono LIKE %s)"
        }
        // Three values per word, in the order of the clause placeholders: name pattern, exact id
        // text, phone pattern.
        val values = words.flatMap { listOf("%$it%", it, "%$it%") }
        val rows = repo.db.query("SELECT id,nombre,telefono FROM clientes WHERE COALESCE(betado,0)=0 AND $where ORDER BY nombre LIMIT 60", *values.toTypedArray())
        return if (rows.isEmpty()) Ui.note("Sin clientes con esa búsqueda. Puedes dar uno de alta.") else rows.joinToString("") {
            Ui.card(Ui.title(it.text("nombre")) + Ui.note(it.text("telefono")) +
                    Ui.button("Seleccionar cliente ${it.long("id")}", "rutaCliente", mapOf("id" to it.long("id"), "nombre" to it.text("nombre"))))
        }
    }

    // Serves the live search from the page script. It returns a JSON object whose "html" key holds
    // the result cards.
    fun buscar(texto: String, linea: Int, clientes: Boolean): String {
        require(!clientes) { "Los clientes se asignan leyendo su QR." }
        // Searching needs an open visit that is not yet closed and active GPS.
        require(load().bool("visita_abierta") && !load().bool("visita_cerrada") && gps().bool("activo")) { "Lee el QR del cliente para iniciar la visita." }
        // The search is recorded in args only while the catalog screen is showing, so the next
        // full render repeats the same search.
        require(texto.length <= 255 && linea >= 0); if (screen == if (clientes) "clientes" else "catalogo") args = mapOf("buscar" to texto, "linea" to linea)
        return Json.stringify(mapOf("html" to if (clientes) fichasClientes(texto) else fichas(linea, texto)))
    }

    // Registers a client with a reference derived from a draft-stored uuid, then attaches it to
    // the draft.
    private fun crearCliente(p: Map<String, Any?>) {
        val nombre = p.text("nombre").trim(); val telefono = p.text("telefono").trim(); val direccion = p.text("direccion").trim(); val email = p.text("email").trim()
        // Limits are checked on trimmed values. Only the name is mandatory.
        require(nombre.isNotBlank() && nombre.length <= 250 && telefono.length <= 250 && direccion.length <= 150 && email.length <= 100) { "Revisa nombre, teléfono, dirección y correo" }
        val draft = load()
        // The uuid is saved in the draft before the insert, so a retry after a failure reuses the
        // same "RUTA:" reference instead of creating a second client.
        val altaUuid = draft.text("cliente_alta_uuid").ifBlank { uuid().also { save(draft + mapOf("cliente_alta_uuid" to it)) } }
        val ref = "RUTA:$altaUuid"; val e = repo.empleado!!; val t = repo.terminal
        // The INSERT … SELECT adds a row only when no client already has this reference and the
        // employee condition on the id and the pin from pin() is met; otherwise nothing is
        // inserted.
        if (repo.db.query("SELECT id,nombre FROM clientes WHERE referenciaalfanumerica=%s LIMIT 1", ref).isEmpty()) {
            repo.db.execute("INSERT INTO clientes(nombre,telefono,direccion,email,fechaalta,horaalta,idempresa,vendedor,tomarprecionum,referenciaalfanumerica)\n   SELECT %s,%s,%s,%s,CURDATE(),CURTIME(),%s,%s,0,%s FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM clientes WHERE referenciaalfanumerica=%s)\n   AND ((%s=10000 AND %s='MASTER_PIN_PLACEHOLDER') OR EXISTS(SELECT 1 FROM empleados WHERE id=%s AND COALESCE(NoActivado,0)=0 AND REPLACE(REPLACE(TRIM(CAST(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER') AS CHAR)),CHAR(13),''),CHAR(10),'')=%s))",
                nombre, telefono, direccion, email, t.empresa, e.id, ref, ref, e.id, pin(), e.id, pin())
        }
        // Reading back by reference confirms the row whether it came from this call or from an
        // earlier attempt.
        val confirmed = repo.db.query("SELECT id,nombre FROM clientes WHERE referenciaalfanumerica=%s LIMIT 1", ref).firstOrNull()
            ?: error("No se confirmó el alta. Revisa tu sesión y reintenta; se conserva el identificador del cliente.")
        // The alta uuid is removed only after the client is attached, so the next alta starts a
        // new reference.
        recalcular(confirmed.long("id"), confirmed.text("nombre")); save(load() - "cliente_alta_uuid")
    }

    private fun compartir(id: String) {
        // Only the 32-character lowercase hex form that uuid() yields is accepted; other values
        // stop before any lookup.
        require(Regex("""[a-f0-9]{32}""").matches(id)) { "Guarda el pedido antes de compartirlo." }
        val t = repo.terminal; val e = repo.empleado!!
        val offline = Json.obj(call("rutaOfflineDetalle", mapOf("uuid" to id)))
        // The offline copy on the phone is used first. The database fallback only finds saved
        // orders of this empresa, bodega and employee, and zero or several matches both end in "No
        // se encontró tu pedido".
        val r = offline["cabecera"].row().takeIf(Map<String, Any?>::isNotEmpty)
            ?: repo.db.query("SELECT * FROM ruta_pedidos WHERE uuid=%s AND empresa=%s AND bodega=%s AND empleado=%s AND estado='guardado'", id, t.empresa, t.bodega, e.id).singleOrNull() ?: error("No se encontró tu pedido")
        // Items follow the same rule: the offline items, or else the saved items in renglon order.
        val items = offline["partidas"].rows().takeIf { it.isNotEmpty() } ?: repo.db.query("SELECT codigo,descripcion nombre,cantidad,precio,importe FROM ruta_pedido_partidas WHERE pedido=%s ORDER BY renglon", id)
        // Temporary-customer orders carry client 0, which skips the lookup and leaves the client
        // data empty. Blank contact fields fall back to the billing fields.
        val cliente = r.long("cliente").takeIf { it > 0 }?.let { repo.db.query("SELECT id,COALESCE(NULLIF(nombre,''),nombrefactura) nombre,nombrefactura,COALESCE(NULLIF(direccion,''),direccionfactura) direccion,numexterior,numinterior,colonia,codigopostal,COALESCE(NULLIF(whatsapp,''),telefono) telefono,COALESCE(NULLIF(email,''),mailfactura) email,rfc,rfcfactura FROM clientes WHERE id=%s", it).firstOrNull() } ?: emptyMap()
        val generales = repo.db.catalogQuery("SELECT empresa,rfc,direccion,telefono,email,TO_BASE64(logo) logo FROM generales WHERE id=%s", t.empresa).firstOrNull() ?: emptyMap()
        // When the offline catalog reports "preparado", the company row is used as is. Otherwise,
        // and also when that check throws, logoPedido may fill in a logo fetched from the web.
        val generalesConLogo = if (runCatching { Json.obj(call("rutaOfflineEstado")).bool("preparado") }.getOrDefault(false)) generales else logoPedido(generales)
        // Any failure while reading bank accounts leaves them out of the document instead of
        // stopping the share.
        val cuentas = runCatching {
            repo.db.query(
                "SELECT UPPER(TRIM(IFNULL(empresa,''))) nombre,UPPER(TRIM(IFNULL(banco,''))) banco,TRIM(IFNULL(cuenta,'')) cuenta,TRIM(IFNULL(clabe,'')) clabe,TRIM(IFNULL(tarjeta,'')) tarjeta,LOWER(TRIM(IFNULL(email,''))) email,TRIM(IFNULL(linkpago,'')) linkpago FROM cuentas_banco WHERE IFNULL(idempresa,0)=%s AND (TRIM(IFNULL(cuenta,''))<>'' OR TRIM(IFNULL(clabe,''))<>'' OR TRIM(IFNULL(tarjeta,''))<>'' OR TRIM(IFNULL(linkpago,''))<>'') ORDER BY empresa,banco,id",
                t.empresa
            )
        }.getOrDefault(emptyList())
        val html = PedidoRutaHtml.generar(generalesConLogo, cliente, r, items, e.nombre, cuentas)
        // The file is named from the order folio and handed to the platform share sheet as
        // text/html.
        call("share", mapOf("name" to "Pedido-${PedidoRutaHtml.folio(r)}.html", "content" to html, "mime" to "text/html"))
    }

    private fun detallePedido(id: String): String {
        // Rejects anything that is not 32 lowercase hex characters before touching storage or the
        // database.
        require(Regex("""[a-f0-9]{32}""").matches(id)) { "Selecciona un pedido válido." }
        val t = repo.terminal; val e = repo.empleado ?: error("Inicia sesión")
        val offline = Json.obj(call("rutaOfflineDetalle", mapOf("uuid" to id)))
        val r = offline["cabecera"].row().takeIf(Map<String, Any?>::isNotEmpty)
            ?: repo.db.query("SELECT id,uuid,foliounico,total,creado,nombre_cliente,nota FROM ruta_pedidos WHERE uuid=%s AND empresa=%s AND bodega=%s AND empleado=%s AND estado='guardado'", id, t.empresa, t.bodega, e.id).singleOrNull()?.let { mapOf("estado" to "guardado") + it } ?: error("No se encontró tu pedido")
        val items = offline["partidas"].rows().takeIf { it.isNotEmpty() } ?: repo.db.query("SELECT codigo,descripcion nombre,cantidad,precio,importe FROM ruta_pedido_partidas WHERE pedido=%s ORDER BY renglon", id)
        return Ui.card(Ui.title("Detalle del pedido") + Ui.note(estadoPedido(r)) + Ui.note(PedidoRutaHtml.folio(r)) + Ui.title(r.text("nombre_cliente")) + Ui.note(r.text("creado").take(16))) +
                items.joinToString("") { Ui.card(Ui.title(it.text("nombre")) + Ui.note("Código: ${it.text("codigo")}\nCantidad: ${it.text("cantidad")} · Precio: ${Decimal.parse(it.text("precio")).money()}\nImporte: ${Decimal.parse(it.text("importe")).money()}${if (it.text("nota").isBlank()) "" else "\nNota: ${it.text("nota")}"}")) } +
                Ui.card(Ui.title("Total: ${Decimal.parse(r.text("total")).money()}") + if (r.text("nota").isNotBlank()) Ui.note("Observaciones: ${r.text("nota")}") else "") +
                Ui.button("Compartir pedido", "rutaCompartir", mapOf("uuid" to id)) + Ui.button("Volver a mis pedidos", "rutaHistorial", null, true)
    }

    // The QR key and the web logo are each cached with the scope they were loaded for. A scope
    // change resets them before reuse.
    private var claveQr = ""; private var claveQrScope = ""; private var logoPedidoWeb = ""; private var logoPedidoScope = ""

    private fun logoPedido(empresa: Map<String, Any?>): Map<String, Any?> {
        // A company row that already has a usable logo is returned untouched and the cache is not
        // consulted.
        if (Imagenes.uri(empresa.text("logo")).isNotBlank()) return empresa
        val config = get("ruta_configuracion").takeIf(String::isNotBlank)?.let(Json::obj) ?: emptyMap()
        // The logo is looked up once per profile, empresa and configured database. A failed or
        // empty fetch is also cached as "" until the scope changes.
        val scope = "${perfil()}|${repo.terminal.empresa}|${config.text("baseDatos")}"
        if (scope != logoPedidoScope) {
            logoPedidoScope = scope
            logoPedidoWeb = ""
            // The group comes from licencias_tv, preferring SUCURSAL or AUXILIAR licenses and then
            // the highest id. Any query error becomes an empty group.
            val grupoTv = runCatching {
                repo.db.query(
                    "SELECT IFNULL(id_grupo_propietario,'') grupo FROM licencias_tv " +
                        "WHERE IFNULL(id_grupo_propietario,'')<>'' " +
                        "ORDER BY CASE WHEN UPPER(IFNULL(tipo_licencia,'')) IN ('SUCURSAL','AUXILIAR') THEN 0 ELSE 1 END,id DESC LIMIT 1"
                ).firstOrNull()?.text("grupo")
            }.getOrNull().orEmpty()
            // Without a licence group, the configured "grupo" is used only when it parses as a
            // positive integer.
            val grupo = grupoTv.ifBlank { config.text("grupo").takeIf { numeric -> (numeric.toIntOrNull() ?: 0) > 0 }.orEmpty() }
            val base = config.text("baseDatos").uppercase()
            // Both the group and the database name must be present before any URL is built.
            if (grupo.trim().uppercase().isNotBlank() && base.isNotBlank()) {
                // Percent-encodes every byte outside the URL-safe unreserved set.
                fun segment(value: String) = value.encodeToByteArray().joinToString("") { byte ->
                    val unsigned = byte.toInt() and 0xFF
                    val char = unsigned.toChar()
                    if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in "-_.~") char.toString()
                    else "%" + unsigned.toString(16).uppercase().padStart(2, '0')
                }
                // Any failure of the platform image fetch leaves the logo empty.
                logoPedidoWeb = runCatching {
                    Json.obj(call(
                        "imageFetch",
                        mapOf("url" to "https://logos.example/clientes/${segment(grupo.trim().uppercase())}/${segment(base)}/Logo/logo.jpg")
                    )).text("foto")
                }.getOrDefault("")
            }
        }
        return empresa + mapOf("logo" to logoPedidoWeb)
    }

    // True when an open route belongs to another employee, empresa, bodega, caja or device. serie
    // is not compared. This throws when no employee is logged in.
    private fun recorridoAjeno(g: Map<String, Any?>): Boolean = g.bool("abierto") && (
        g.long("empleado") != repo.empleado!!.id || g.int("empresa") != repo.terminal.empresa ||
            g.int("bodega") != repo.terminal.bodega || g.int("caja") != repo.terminal.caja || g.text("dispositivo") != device()
        )

    // Starts GPS tracking unless a foreign route is open. In that case it only switches to the gps
    // screen with a notice, so the old route must be closed first.
    private fun iniciarRecorrido() {
        if (recorridoAjeno(gps())) {
            screen = "gps"
            aviso = "Hay un recorrido anterior abierto. Ciérralo desde aquí; sus datos y pedidos se conservan."
            return
        }
        // The start request carries the terminal fields plus the employee, the device identifier
        // and the pin.
        call("rutaGpsStart", repo.terminal.json() + mapOf("empleado" to repo.empleado!!.id, "dispositivo" to device(), "pin" to pin()))
    }

    private fun ubicacion(): Map<String, Any?> {
        val map = gps()
        // Needs tracking active and at least one fix. This guards every step that records or shows
        // a location.
        require(map.bool("activo") && map.containsKey("latitud")) { "Activa la ubicación y espera a que el teléfono te localice para continuar." }
        return map
    }

    // Reads a customer QR at arrival (cierre false) or at departure (cierre true).
    private fun leerClienteQr(codigo: String, cierre: Boolean) {
        call("progress", mapOf("text" to "Verificando tu ubicación…"))
        // Asks for a fresh position before reading the state.
        call("rutaUbicacionActualizar")
        // The fix must be 50 m accurate or better and no older than 45 s. A missing age defaults
        // to 999 and a missing precision to null, so both fail.
        val g = ubicacion(); val precision = g.text("precision").toDoubleOrNull(); require(precision != null && precision <= 50 && g.int("antiguedad_seg", 999) <= 45) { "Espera a que el teléfono encuentre tu ubicación precisa y vuelve a leer el QR." }
        // A profile or terminal change drops the cached QR key.
        val scope = "${perfil()}|${repo.terminal}"; if (scope != claveQrScope) { claveQr = ""; claveQrScope = scope }
        // The key is read once and cached. A query error or a missing row leaves it empty.
        if (claveQr.isBlank()) claveQr = runCatching { repo.db.query("SELECT HEX(clave) clave FROM ruta_qr_config WHERE id=1").firstOrNull()?.text("clave") }.getOrNull().orEmpty()
        // 64 hex characters, that is a 32-byte key, are needed before any QR can be decoded.
        require(claveQr.length == 64) { "Pide a la oficina que habilite e imprima los QR de clientes de esta tienda." }
        // The platform decodes the QR with the key and returns the client id.
        val cliente = Json.obj(call("rutaClienteQrLeer", mapOf("codigo" to codigo, "clave" to claveQr))).long("id")
        val draft = load()
        if (cierre) {
            require(draft.bool("visita_abierta") && draft.long("cliente") == cliente) { "Para terminar debes leer el mismo QR del cliente con el que iniciaste." }
            // A repeated departure read after the visit is already closed does nothing, so retries
            // are harmless.
            if (draft.bool("visita_cerrada")) return
            val inicio = draft["visita_inicio"].row()
            val lat1 = inicio.text("latitud").toDouble(); val lon1 = inicio.text("longitud").toDouble()
            val lat2 = g.text("latitud").toDouble(); val lon2 = g.text("longitud").toDouble()
            // Haversine distance in meters; 12 742 km is the Earth's diameter.
            val a = sin((lat2 - lat1) * PI / 360).pow(2) + cos(lat1 * PI / 180) * cos(lat2 * PI / 180) * sin((lon2 - lon1) * PI / 360).pow(2)
            // The departure fix must be within 150 m of the arrival point. For example, a 0.001°
            // latitude difference is about 111 m and passes.
            require(12_742_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0))) <= 150) { "Debes estar cerca del negocio donde registraste tu llegada para terminar la visita." }
            // The departure point id is created once and saved before the platform call, so a
            // retried close sends the same id.
            val puntoCierre = draft.text("visita_cierre_punto").ifBlank { uuid() }
            val preparado = draft + mapOf("visita_cierre_punto" to puntoCierre)
            save(preparado)
            val cierreVisita = Json.obj(call("rutaVisitaGuardar", mapOf("cliente" to cliente, "pedido" to preparado.text("pedido_uuid"), "visita" to preparado.text("visita_uuid"), "uuid" to puntoCierre, "tipo" to "cierre", "con_pedido" to items(preparado).isNotEmpty())))
            // The visit is marked closed only after the platform returns the departure record.
            save(preparado + mapOf("visita_cerrada" to true, "visita_cierre" to cierreVisita))
            aviso = "Visita finalizada."
        } else {
            require(!draft.bool("visita_abierta")) { "Ya tienes una visita en curso. Lee el QR del mismo cliente para terminarla." }
            require(draft["pendiente"] == null) { "Primero confirma el pedido que quedó pendiente." }
            // An earlier, unfinished arrival for a client (visita_uuid set) may only be continued
            // with that same client's QR.
            require(draft.text("visita_uuid").isBlank() || draft.long("cliente") == cliente) { "Continúa con el QR del cliente que estabas registrando." }
            // Blocked clients (betado) and unknown ids are rejected.
            val c = repo.db.query("SELECT id,COALESCE(NULLIF(nombre,''),nombrefactura) nombre FROM clientes WHERE id=%s AND COALESCE(betado,0)=0", cliente).firstOrNull()
                ?: error("Este QR no corresponde a un cliente disponible de esta tienda.")
            // Re-prices any existing items for this client before the visit is recorded.
            recalcular(cliente, c.text("nombre"))
            val cargado = load() + mapOf("cliente_temporal" to false)
            // The order and visit ids are reused when already present. Saving them before
            // rutaVisitaGuardar lets a retried arrival send the same ids.
            val visita = cargado + mapOf("pedido_uuid" to cargado.text("pedido_uuid").ifBlank { uuid() }, "visita_uuid" to cargado.text("visita_uuid").ifBlank { uuid() })
            save(visita)
            val inicio = Json.obj(call("rutaVisitaGuardar", mapOf("cliente" to cliente, "pedido" to visita.text("pedido_uuid"), "visita" to visita.text("visita_uuid"), "uuid" to visita.text("visita_uuid"), "tipo" to "inicio"))); save(visita + mapOf("visita_abierta" to true, "visita_cerrada" to false, "visita_inicio" to inicio)); aviso = "Llegada registrada. Ya puedes levantar el pedido."
        }
    }

    // Same arrival and departure flow as leerClienteQr, but for a typed name with client 0 and no
    // QR key.
    private fun visitaTemporal(nombre: String, cierre: Boolean) {
        call("progress", mapOf("text" to "Registrando tu ubicación…"))
        call("rutaUbicacionActualizar"); val g = ubicacion(); val precision = g.text("precision").toDoubleOrNull(); require(precision != null && precision <= 50 && g.int("antiguedad_seg", 999) <= 45) { "Espera una ubicación precisa para registrar la visita." }
        val draft = load()
        if (cierre) {
            // Only closes a visit that is both temporary and open.
            require(draft.bool("cliente_temporal") && draft.bool("visita_abierta")) { "No hay una visita de cliente temporal abierta." }
            // Already closed: a repeated call changes nothing.
            if (draft.bool("visita_cerrada")) return
            val inicio = draft["visita_inicio"].row()
            val lat1 = inicio.text("latitud").toDouble(); val lon1 = inicio.text("longitud").toDouble()
            val lat2 = g.text("latitud").toDouble(); val lon2 = g.text("longitud").toDouble()
            // Haversine distance in meters; 12 742 km is the Earth's diameter.
            val a = sin((lat2 - lat1) * PI / 360).pow(2) + cos(lat1 * PI / 180) * cos(lat2 * PI / 180) * sin((lon2 - lon1) * PI / 360).pow(2)
            // The same 150 m limit from the arrival fix applies.
            require(12_742_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0))) <= 150) { "Regresa cerca del lugar donde registraste la llegada para finalizar esta visita." }
            val puntoCierre = draft.text("visita_cierre_punto").ifBlank { uuid() }
            val preparado = draft + mapOf("visita_cierre_punto" to puntoCierre)
            save(preparado)
            val cierreVisita = Json.obj(call("rutaVisitaGuardar", mapOf("cliente" to 0, "cliente_temporal" to true, "nombre_cliente" to preparado.text("nombre_cliente"), "pedido" to preparado.text("pedido_uuid"), "visita" to preparado.text("visita_uuid"), "uuid" to puntoCierre, "tipo" to "cierre", "con_pedido" to items(preparado).isNotEmpty())))
            save(preparado + mapOf("visita_cerrada" to true, "visita_cierre" to cierreVisita))
        } else {
            val name = nombre.trim(); require(name.isNotBlank() && name.length <= 250) { "Captura el nombre del cliente temporal (máximo 250 caracteres)." }
            // A new temporary visit cannot start while another visit is open or an order is
            // pending.
            require(!draft.bool("visita_abierta") && draft["pendiente"] == null) { "Continúa y finaliza primero el pedido que tienes abierto." }
            // Ids are read from the draft taken before recalcular. recalcular keeps those keys, so
            // the values are the same.
            recalcular(0, name); val visita = load() + mapOf("cliente_temporal" to true, "pedido_uuid" to draft.text("pedido_uuid").ifBlank { uuid() }, "visita_uuid" to draft.text("visita_uuid").ifBlank { uuid() })
            save(visita)
            val inicio = Json.obj(call("rutaVisitaGuardar", mapOf("cliente" to 0, "cliente_temporal" to true, "nombre_cliente" to name, "pedido" to visita.text("pedido_uuid"), "visita" to visita.text("visita_uuid"), "uuid" to visita.text("visita_uuid"), "tipo" to "inicio")))
            save(visita + mapOf("visita_abierta" to true, "visita_cerrada" to false, "visita_inicio" to inicio))
            aviso = "Llegada registrada. Pedido para $name, sin alta en el catálogo de clientes."
        }
    }

    // Starts tracking only when GPS is not already active.
    fun prepararJornada() { if (!gps().bool("activo")) iniciarRecorrido() }

    fun event(action: String, p: Map<String, Any?>): String {
        // Clears the notice. Recursive event calls clear it too, so only the last handler's notice
        // is shown.
        aviso = ""
        fun solicitarUbicacion() { screen = "gps"; iniciarRecorrido(); aviso = "Necesitamos tu ubicación para trabajar en ruta. Actívala y autoriza el acceso para continuar."; }
        // Order and visit actions need active GPS and no foreign route; otherwise the user is sent
        // to the gps screen and tracking is requested.
        if (action in setOf("rutaCarrito", "rutaCatalogo", "rutaBuscarProducto", "rutaProducto", "rutaAgregar", "rutaEditar", "rutaCantidad", "rutaQuitar", "rutaClientes", "rutaCliente", "rutaSinCliente", "rutaClienteNuevo", "rutaClienteGuardar", "rutaConfirmar", "rutaGuardar", "rutaEscanear", "rutaCodigoLeido", "rutaClienteQr", "rutaClienteQrLeido", "rutaClienteQrCierreLeido", "rutaSolicitarCierre", "rutaTemporalIniciar") && (!gps().bool("activo") || recorridoAjeno(gps()))) { solicitarUbicacion(); return render() }
        // Catalog and cart actions need an open visit; otherwise the QR arrival screen is shown
        // and nothing changes.
        if (action in setOf("rutaCarrito", "rutaCatalogo", "rutaBuscarProducto", "rutaProducto", "rutaAgregar", "rutaEditar", "rutaCantidad", "rutaQuitar", "rutaConfirmar", "rutaGuardar", "rutaEscanear", "rutaCodigoLeido", "rutaFotosCatalogo") && !load().bool("visita_abierta")) { screen = "iniciarVisita"; return render() }
        // After departure, items can no longer be added, edited or removed.
        if (load().bool("visita_cerrada") && action in setOf("rutaProducto", "rutaAgregar", "rutaEditar", "rutaCantidad", "rutaQuitar")) error("La visita terminó. Confirma tu pedido para comenzar otra.")
        when (action) {
            "rutaClientes", "rutaSinCliente", "rutaClienteGuardar", "rutaClienteNuevo", "rutaCliente" ->
                error("Los pedidos se inician leyendo el QR del cliente.")

            "rutaCodigoLeido" -> {
                // Scanner or typed code. Normalization lets short numeric codes match their
                // zero-padded form.
                editable(); val code = normalizarCodigo(p.text("codigo"))
                val producto = code.takeIf { it.isNotBlank() }?.let { productos(listOf(it), load().long("cliente")).firstOrNull() }
                if (producto == null) {
                    screen = "catalogo"
                    val buscar = p.text("codigo").trim()
                    val tieneLetras = buscar.any(Char::isLetter)
                    // Text with letters is carried into a catalog search, keeping the current
                    // line. A numeric miss clears the search.
                    args = if (tieneLetras) mapOf("buscar" to buscar, "linea" to args.int("linea")) else emptyMap()
                    aviso = when {
                        tieneLetras -> "Selecciona un producto de las tarjetas que coincidan con tu búsqueda."
                        code.isBlank() -> "Captura un código de barras o descripción."
                        else -> "No se encontró el producto $code o no está disponible. Lee el siguiente código."
                    }
                } else if (get("codigoAutomatico") == "1") {
                    // In automatic mode a hit adds one unit directly through rutaAgregar.
                    return event("rutaAgregar", mapOf("codigo" to producto.text("codigo"), "cantidad" to "1"))
                } else { args = producto; screen = "cantidad" }
                return render()
            }

            "rutaAgregar" -> {
                // The product is re-read with the client's prices, so a stale card cannot supply a
                // price.
                editable(); val actual = load(); val articulo = producto(p.text("codigo"), actual.long("cliente"))
                var cantidad = Decimal.parse(p.text("cantidad"))
                // The quantity must be above zero and at most 999999.
                require(cantidad > Decimal.ZERO && cantidad <= Decimal.parse("999999")) { "Captura una cantidad mayor que cero" }
                // For products that are not fractional, the quantity's units must be a multiple of
                // 10 000.
                require(articulo.bool("productofraccionario") || cantidad.units % 10_000L == 0L) { "Este producto se vende por piezas enteras" }
                val mutable = items(actual).toMutableList(); val found = mutable.indexOfFirst { it.text("codigo") == articulo.text("codigo") }
                // Adding a code that is already in the cart sums the quantities into that line,
                // and the sum is checked against the same cap.
                if (found >= 0) cantidad += Decimal.parse(mutable[found].text("cantidad"))
                require(cantidad <= Decimal.parse("999999"))
                // A blank note keeps the existing line's note. Notes are cut to 256 characters.
                val nota = p.text("nota").trim().take(256).ifBlank { if (found >= 0) mutable[found].text("nota") else "" }
                val partida = articulo + mapOf("cantidad" to cantidad.sql(), "nota" to nota)
                if (found >= 0) mutable[found] = partida else mutable += partida
                // After adding, the user returns to an unfiltered catalog.
                save(actual + mapOf("partidas" to mutable)); screen = "catalogo"; args = emptyMap(); aviso = "Producto agregado a tu pedido."
            }

            "rutaProducto" -> {
                // Loads the product with current prices and opens the quantity form.
                editable(); args = producto(p.text("codigo"), load().long("cliente")); screen = "cantidad"
            }

            "rutaPrecioActualizar" -> {
                // Only valid while an order is pending, and only when the office has not already
                // saved that uuid.
                val actual = load(); require(actual["pendiente"] != null); val pending = actual["pendiente"].row()
                require(repo.db.query("SELECT uuid FROM ruta_pedidos WHERE uuid=%s AND estado='guardado'", pending.text("uuid")).isEmpty()) { "El pedido ya está guardado: pulsa Reintentar para recuperar su confirmación." }
                // Clears the platform catalog before re-pricing.
                call("catalogClear")
                val partidas = actualizarPartidas(items(actual), actual.long("cliente"))
                // The pending record keeps its uuid and other fields, and only its items are
                // replaced. A later rutaGuardar therefore resends the same order with new prices.
                val nuevo = pending + mapOf("partidas" to partidas.map { mapOf("codigo" to it.text("codigo"), "cantidad" to it.text("cantidad"), "precio" to it.text("precio"), "nota" to it.text("nota"), "nombre" to it.text("nombre"), "kgmpza" to it.text("kgmpza")) })
                save(actual + mapOf("partidas" to partidas, "pendiente" to nuevo)); screen = "carrito"; aviso = "Precios actualizados. Ya puedes volver a confirmar tu pedido."
            }

            "rutaEditar" -> {
                editable(); args = items(load()).firstOrNull { it.text("codigo") == p.text("codigo") } ?: error("Partida no encontrada"); screen = "editar"
            }

            "rutaCantidad" -> {
                editable(); val actual = load()
                // first throws if the code is not in the cart.
                val partida = items(actual).first { it.text("codigo") == p.text("codigo") }; val cantidad = Decimal.parse(p.text("cantidad"))
                require(cantidad > Decimal.ZERO && cantidad <= Decimal.parse("999999"))
                require(partida.bool("productofraccionario") || cantidad.units % 10_000L == 0L) { "Captura piezas enteras" }
                // Unlike rutaAgregar, the note is replaced even when blank.
                save(actual + mapOf("partidas" to items(actual).map { if (it.text("codigo") == p.text("codigo")) it + mapOf("cantidad" to cantidad.sql(), "nota" to p.text("nota").trim().take(256)) else it })); screen = "carrito"
            }

            "rutaQuitar" -> { editable(); val actual = load(); save(actual + mapOf("partidas" to items(load()).filterNot { it.text("codigo") == p.text("codigo") })); screen = "carrito" }
            "rutaCatalogo" -> { screen = "catalogo"; args = p }
            "rutaCarrito" -> { screen = "carrito" }
            "rutaConfirmar" -> { require(items(load()).isNotEmpty()) { "Agrega productos primero" }; screen = "confirmar" }

            "rutaEscanear" -> { call("scan", mapOf("purpose" to "ruta")); screen = "catalogo" }
            "rutaFotosCatalogo" -> { set("usarFotos", if (!p.bool("usar")) "0" else "1"); fotosCache.clear(); screen = "catalogo"; args = p }
            "rutaFotos" -> { set("usarFotos", if (!p.bool("usar")) "0" else "1"); screen = "inicio" }
            "rutaDescargarPrecios" -> {
                // The download is refused while a visit is open or an order is pending.
                require(!load().bool("visita_abierta") && load()["pendiente"] == null) { "Finaliza primero el pedido abierto para actualizar los precios. Los pedidos ya guardados se conservan." }
                set("usarFotos", if (p.bool("fotos")) "1" else "0")
                val empleado = repo.empleado!!
                val descarga = Json.obj(call("rutaOfflineDescargar", mapOf("terminal" to repo.terminal.json(), "empleado" to mapOf("id" to empleado.id, "nombre" to empleado.nombre), "pin" to pin(), "fotos" to (get("usarFotos") == "1"))))
                // The QR key is cleared as well, so it is read again on the next QR scan.
                fotosCache.clear(); claveQr = ""; screen = "inicio"; aviso = "Precios actualizados: ${descarga.int("productos")} productos. Ya puedes trabajar sin conexión."
            }
            "rutaClienteQr" -> { ubicacion(); call("scan", mapOf("purpose" to "clienteRutaInicio")); screen = "iniciarVisita" }
            "rutaClienteQrLeido" -> { leerClienteQr(p.text("codigo"), false); screen = "catalogo"; args = emptyMap() }
            "rutaConfirmarVisita" -> { screen = if (!load().bool("visita_cerrada") && load()["pendiente"] == null) "confirmar" else "carrito" }
            "rutaTemporal" -> { require(!load().bool("visita_abierta") && load()["pendiente"] == null) { "Finaliza primero el pedido abierto." }; screen = "clienteTemporal" }
            "rutaTemporalIniciar" -> { visitaTemporal(p.text("nombre"), false); screen = "catalogo"; args = emptyMap() }
            "rutaModoAutomatico" -> { set("codigoAutomatico", if (p.bool("usar")) "1" else "0"); screen = "catalogo"; args = emptyMap(); aviso = if (p.bool("usar")) "Modo automático activado: una unidad por lectura." else "Modo automático desactivado: elige la cantidad." }
            "rutaClienteQrCierreLeido" -> {
                leerClienteQr(p.text("codigo"), true); val actual = load()
                // A visit closed with an empty cart clears the whole draft. Otherwise the order is
                // saved at once with the stored note.
                if (items(actual).isEmpty()) { save(emptyMap()); screen = "inicio"; aviso = "Visita finalizada sin pedido."; return render() }
                return event("rutaGuardar", mapOf("nota" to actual.text("nota")))
            }
            "rutaContinuarPedido" -> { screen = if (load()["pendiente"] != null || load().bool("visita_cerrada")) "carrito" else if (load().bool("visita_abierta")) "confirmar" else "iniciarVisita" }
            "rutaSolicitarCierre" -> {
                // The note is saved, cut to 1000 characters, before the departure is taken.
                val actual = load(); require(actual.bool("visita_abierta")); save(actual + mapOf("nota" to p.text("nota").take(1000)))
                if (actual.bool("cliente_temporal")) {
                    // Temporary visits close by GPS immediately, without a QR.
                    visitaTemporal("", true)
                    if (items(actual).isEmpty()) { save(emptyMap()); screen = "inicio"; aviso = "Visita finalizada sin pedido."; return render() }
                    return event("rutaGuardar", mapOf("nota" to p.text("nota")))
                }
                // Other visits start a QR scan for the departure read.
                ubicacion(); call("scan", mapOf("purpose" to "clienteRutaCierre"))
            }

            "rutaGuardar" -> {
                // Saving needs a current fix and a closed visit.
                ubicacion(); require(load().bool("visita_cerrada")) { "Lee otra vez el QR del mismo cliente para terminar la visita y confirmar el pedido." }
                // A stored pending order is reused as is, so a retry keeps its uuid and items.
                val actual = load(); require(items(actual).isNotEmpty()); val pending = actual["pendiente"] as? Map<String, Any?> ?: run {
                val term = repo.terminal; val estadoGps = gps(); val pending = mapOf(
                    "uuid" to actual.text("pedido_uuid").ifBlank { uuid() }, "dispositivo" to device(), "recorrido" to estadoGps.text("uuid"), "visita" to actual.text("visita_uuid"), "cierre_punto" to actual.text("visita_cierre_punto"), "empresa" to term.empresa, "bodega" to term.bodega, "caja" to term.caja, "serie" to term.serie, "empleado" to repo.empleado!!.id,
                    "cliente" to actual.long("cliente"), "cliente_temporal" to actual.bool("cliente_temporal"), "nombre_cliente" to actual.text("nombre_cliente").ifBlank { "Sin cliente" }, "nota" to p.text("nota").take(1000),
                    "partidas" to items(actual).map { mapOf("codigo" to it.text("codigo"), "cantidad" to it.text("cantidad"), "precio" to it.text("precio"), "nota" to it.text("nota"), "nombre" to it.text("nombre"), "kgmpza" to it.text("kgmpza")) }
                ) + if (estadoGps.containsKey("latitud")) mapOf("latitud" to estadoGps["latitud"], "longitud" to estadoGps["longitud"]) else emptyMap()
                // The pending order is stored before it is sent, so a failed send leaves it for
                // "Reintentar".
                save(actual + mapOf("pendiente" to pending)); pending
            }
                require(pin().isNotBlank()) { "Confirma la clave del vendedor volviendo a iniciar sesión. Tu pedido se conserva." }
                val result = Json.obj(call("rutaGuardarDirecto", mapOf("pedido" to pending, "pin" to pin())))
                // The reply must have a known state and this order's uuid; otherwise the draft and
                // pending order stay.
                require(result.text("estado") in setOf("guardado", "pendiente", "revision") && result.text("uuid") == pending.text("uuid")) { "La confirmación no corresponde al pedido; se conserva el borrador." }
                // Sent history: newest first, one entry per uuid, at most 100 entries.
                val historial = (get("${key()}_enviados").takeIf { it.isNotBlank() }?.let { Json.parse(it).rows() } ?: emptyList())
                set("${key()}_enviados", Json.stringify((listOf(result) + historial.filterNot { it.text("uuid") == result.text("uuid") }).take(100)))
                // The draft is cleared only after a valid reply, and the reply drives the saved
                // screen.
                save(emptyMap()); screen = "guardado"; args = result; aviso = if (result.text("estado") == "guardado") "Pedido recibido en oficina. Ya puedes compartirlo." else "Pedido guardado en este teléfono. Se enviará automáticamente cuando el servidor esté disponible."
            }

            "rutaCompartir" -> { compartir(p.text("uuid")); aviso = "Pedido HTML preparado. Elige WhatsApp para compartirlo." }
            "rutaGpsIniciar" -> { iniciarRecorrido(); screen = "gps"; aviso = "Confirma el permiso de ubicación. El recorrido se inicia solo si autorizas ubicación precisa." }
            "rutaGps" -> { screen = "gps" }
            "rutaCerrarJornada" -> { screen = "cerrarJornada" }
            "rutaGpsCerrarAnterior" -> { require(recorridoAjeno(gps())) { "No hay un recorrido de otro vendedor o terminal." }; screen = "cerrarRecorridoAnterior" }
            "rutaGpsCerrarAnteriorConfirmar" -> {
                // Checked again in case the route changed between the prompt and the confirmation.
                require(recorridoAjeno(gps())) { "El recorrido cambió. Actualiza tu ubicación." }
                call("rutaGpsStop"); screen = "gps"
                aviso = "Recorrido anterior cerrado. Sus ubicaciones y pedidos se conservan. Ya puedes activar tu ubicación."
            }
            "rutaCerrarJornadaConfirmar" -> {
                // A full close is refused while a visit is open or an order is pending; pausing is
                // the alternative.
                require(!load().bool("visita_abierta") && load()["pendiente"] == null) { "Tienes un pedido abierto. Puedes pausarlo y cerrar sin perderlo." }
                call("rutaGpsStop"); call("finish")
            }
            "rutaPausarCerrar" -> { call("rutaGpsPause"); call("finish") }
            "rutaGpsDetener" -> {
                // While a visit id exists, tracking is not stopped and the user is sent back to
                // the order.
                if (load().text("visita_uuid").isNotBlank()) { screen = if (load().bool("visita_cerrada") || load()["pendiente"] != null) "carrito" else "confirmar"; aviso = "Termina este pedido antes de cerrar la jornada. Tus productos se conservan." }
                else { call("rutaGpsStop"); screen = "gps"; aviso = "Jornada finalizada. Para levantar otro pedido deberás activar tu ubicación." }
            }
            "rutaGpsSincronizar" -> { call("rutaGpsSync"); screen = "gps"; aviso = "Estamos actualizando tu recorrido." }
            "rutaUbicacionVer" -> { val g = ubicacion(); call("external", mapOf("url" to "https://www.google.com/maps/search/?api=1&query=${g.text("latitud")},${g.text("longitud")}")) }
            "rutaUbicacionCompartir" -> { val g = ubicacion(); call("shareText", mapOf("text" to "Mi ubicación: https://www.google.com/maps/search/?api=1&query=${g.text("latitud")},${g.text("longitud")}")) }
            "rutaDetalle" -> { screen = "detalle"; args = p }
            "rutaHistorial" -> { screen = "historial" }
            "rutaInicio" -> { screen = "inicio" }
            "rutaManual" -> { screen = "manual" }
            "rutaBuscarProducto" -> {
                // In automatic mode a search box entry is treated as a scanned code.
                if (get("codigoAutomatico") == "1") return event("rutaCodigoLeido", mapOf("codigo" to p.text("buscar")))
                val code = normalizarCodigo(p.text("buscar"))
                // An exact code match after normalization goes through the code-read path.
                // Otherwise the catalog searches for the normalized text.
                val producto = repo.db.query("SELECT codigo FROM almacen WHERE codigo=%s LIMIT 1", code).firstOrNull()
                if (producto != null) return event("rutaCodigoLeido", mapOf("codigo" to producto.text("codigo")))
                screen = "catalogo"; args = p + mapOf("buscar" to code)
            }
            else -> error("Acción no disponible en Ventas en ruta")
        }
        return render()
    }

    fun render(): String {
        // Rendering needs a logged-in employee.
        val draft = load(); val t = repo.terminal; val e = repo.empleado ?: error("Inicia sesión"); val partidas = items(draft)
        // The estimated total is the sum of quantity × price over the draft's items. The same
        // products feed the cart line amounts.
        val total = partidas.fold(Decimal.ZERO) { acc, it -> acc + Decimal.parse(it.text("cantidad")) * Decimal.parse(it.text("precio")) }
        val recipient = draft.text("nombre_cliente").ifBlank { "Sin cliente" }
        val content = when (screen) {
            "inicio" -> {
                val empresa = runCatching { repo.datosEmpresa() }.getOrDefault(emptyMap())
                val logo = Imagenes.uri(empresa.text("logo"))
                val logoHtml = if (logo.isBlank()) "" else "<img class='ruta-company-logo' src='${Ui.esc(logo)}' alt='LOGO DEL NEGOCIO'>"
                val empresaNombre = empresa.text("empresa").ifBlank { "NORNELIA VENTAS" }.uppercase()
                val header = Ui.card("<div class='ruta-company'>$logoHtml${Ui.title(empresaNombre)}<p class='ruta-company-employee'>${Ui.esc(e.nombre.uppercase())}</p><p class='ruta-company-role'>VENTAS EN RUTA</p></div>")

                header + Ui.card("<div class='ruta-eyebrow'>TU NEGOCIO, EN MOVIMIENTO</div><h2 class='ruta-title'>Cada visita.<br>Un nuevo pedido.</h2>" + Ui.note("Visita a tus clientes y registra sus pedidos. La oficina se encargará de revisarlos.") + Ui.form("rutaDescargarPrecios", Ui.sw("fotos", "Incluir imágenes al descargar", get("usarFotos") != "0"), "Descargar / actualizar catálogos") + Ui.button("＋ Levantar pedido", "rutaCatalogo", null, false) + Ui.button("Mi pedido · ${partidas.size} productos · ${total.money()}", "rutaCarrito", null, true)) +
                        "<div class='ruta-sections'>" +
                        Ui.card(Ui.title("⌖ Mi ubicación") + Ui.note("Consulta tu ubicación y compártela cuando lo necesites.") + Ui.button("Ver mi ubicación", "rutaGps", null, true)) +
                        Ui.card(Ui.title("▤ Pedidos enviados") + Ui.note("Consulta los folios confirmados en venta en espera.") + Ui.button("Ver mis pedidos", "rutaHistorial", null, true)) + "</div>" + Ui.card(Ui.title("☰ Configuración") + Ui.button("Conexión", "ir", mapOf("pantalla" to "conexiones"), true) + Ui.button("Empresa, bodega, caja y serie", "ir", mapOf("pantalla" to "terminal"), true) + Ui.button("Licencia", "ir", mapOf("pantalla" to "licencia"), true) + Ui.button("Cambiar vendedor", "salir", null, true) + Ui.button("Manual de uso sin internet", "rutaManual", null, true) + Ui.button("Finalizar jornada y cerrar", "rutaCerrarJornada", null, false))
            }

            "manual" -> "<iframe sandbox title='Manual de Ventas en Ruta' style='width:100%;height:78vh;border:0;border-radius:16px;background:white' srcdoc='${Ui.esc(ManualVentasRuta.html)}'></iframe>" + Ui.button("Volver al inicio", "rutaInicio", null, true)

            "gps" -> {
                val g = gps()
                Ui.card(
                    Ui.title("Mi ubicación") +
                        Ui.note(if (g.bool("activo")) if (g.containsKey("latitud")) "Tu ubicación está activa y acompaña tus pedidos." else "Estamos buscando tu ubicación. Acércate a una ventana o a un lugar abierto." else "El seguimiento está detenido. Activa la ubicación para continuar tu jornada.") +
                        Ui.note(if (g.bool("enviado")) "Tu recorrido está actualizado en la oficina." else if (g.bool("activo")) "Tu teléfono guarda el recorrido y lo envía cuando hay conexión." else "") +
                        (if (g.containsKey("latitud")) Ui.button("Ver dónde estoy", "rutaUbicacionVer", null, false) + Ui.button("Compartir mi ubicación", "rutaUbicacionCompartir", null, true) else "") +
                        (if (recorridoAjeno(g)) Ui.button("Cerrar recorrido anterior", "rutaGpsCerrarAnterior", null, false)
                        else (if (!g.bool("activo")) Ui.button("Activar mi ubicación", "rutaGpsIniciar", null, false) else "") +
                            (if (g.bool("abierto")) Ui.button("Terminar jornada", "rutaGpsDetener", null, true) else "")) +
                        Ui.button("Actualizar", "rutaGps", null, true) +
                        Ui.button("Finalizar jornada y cerrar", "rutaCerrarJornada", null, false)
                )
            }

            "confirmar" -> Ui.card(Ui.title("Confirmar pedido en ruta") + Ui.note("Cliente: $recipient\nVendedor: ${e.nombre}\nTotal estimado: ${total.money()}\n" + (if (draft.bool("cliente_temporal")) "Cliente temporal: al confirmar registraremos tu salida con GPS, sin QR." else "Lee de nuevo el mismo QR para registrar tu salida y confirmar.") + " No se realizará ningún cobro.") + Ui.form("rutaSolicitarCierre", Ui.textarea("nota", "Nota del pedido / entrega", draft.text("nota")), if (draft.bool("cliente_temporal")) (if (partidas.isEmpty()) "Finalizar visita sin pedido" else "Confirmar pedido y registrar salida") else if (partidas.isEmpty()) "Leer QR y terminar sin pedido" else "Leer QR y confirmar pedido"))

            "clienteTemporal" -> Ui.card(Ui.title("Cliente nuevo / temporal") + Ui.note("Captura un nombre para identificar el pedido en venta en espera. No se dará de alta en el catálogo. Registraremos tu ubicación al llegar y al finalizar, sin QR.") +
                    Ui.form("rutaTemporalIniciar", Ui.input("nombre", "Nombre del cliente temporal", draft.text("nombre_cliente"), required = true), "Registrar llegada y comenzar") + Ui.button("Volver", "rutaInicio", null, true))

            "guardado" -> Ui.card(Ui.title(if (args.text("estado")=="guardado") "✓ Pedido recibido en oficina" else "✓ Pedido guardado en el teléfono")) + tarjetaPedido(args,true) + Ui.button("Levantar otro pedido", "rutaCatalogo", null, false) + Ui.button("Ver mis pedidos", "rutaHistorial", null, true)

            "historial" -> {
                // The history lists only orders the office saved for this empresa, bodega and
                // employee, at most 100, newest id first.
                val rows = repo.db.query("SELECT id,uuid,foliounico,total,creado,nombre_cliente FROM ruta_pedidos WHERE empresa=%s AND bodega=%s AND empleado=%s AND estado='guardado' ORDER BY id DESC LIMIT 100",t.empresa,t.bodega,e.id)
                Ui.card(Ui.title("Mis pedidos")) + rows.joinToString("") { tarjetaPedido(mapOf("estado" to "guardado") + it,true) }
            }

            "detalle" -> detallePedido(args.text("uuid"))

            "cerrarJornada" -> {
                // An open visit or a pending order changes this screen to offer pausing instead of
                // a full close.
                val pending = draft.bool("visita_abierta") || draft["pendiente"] != null
                Ui.card(
                    Ui.title(if (pending) "Pedido pendiente" else "Finalizar jornada") +
                    Ui.note(if (pending) "Tu pedido se conservará en este teléfono. Puedes apagar el seguimiento GPS y cerrar la app ahora. Para continuar y terminar la visita deberás activar la ubicación${if (draft.bool("cliente_temporal")) " y confirmar la salida del cliente temporal" else " y leer el QR del mismo cliente"}." else "Se cerrará el recorrido, se apagará el seguimiento GPS de NorneLia Ventas y se cerrará la app. Las ubicaciones guardadas se enviarán cuando haya conexión; no necesitas esperar el envío para cerrar.") +
                    (if (pending) Ui.button("Pausar GPS y cerrar sin perder pedido", "rutaPausarCerrar", null, false)+Ui.button("Continuar / finalizar pedido", "rutaContinuarPedido", null, true) else Ui.button("Sí, finalizar jornada y cerrar", "rutaCerrarJornadaConfirmar", null, false)) +
                    Ui.button("Volver", "rutaInicio", null, true))
            }

            "cerrarRecorridoAnterior" -> Ui.card(
                Ui.title("Cerrar recorrido anterior") +
                    Ui.note("Se conserva el recorrido y los pedidos del vendedor anterior. No se marca ninguna visita como terminada ni se borra ningún pedido. Después podrás activar la ubicación de tu sesión actual.") +
                    Ui.button("Sí, cerrar recorrido anterior", "rutaGpsCerrarAnteriorConfirmar", null, false) +
                    Ui.button("Volver", "rutaGps", null, true)
            )

            "iniciarVisita" -> Ui.card(Ui.title("Llegaste con tu cliente") + Ui.note("Lee el QR del negocio para registrar tu llegada y comenzar el pedido. Tu ubicación debe estar activa.") + Ui.button("📷 Leer QR e iniciar visita", "rutaClienteQr", null, false) + Ui.button("Cliente nuevo / temporal", "rutaTemporal", null, true))

            "catalogo" -> {
                val q = args.text("buscar"); val linea = args.int("linea")
                // The catalog card combines code capture, the photo switch (tagged for the page
                // script with the current line) and the running total. At most 30 line chips are
                // shown.
                Ui.card(Ui.title(recipient) + Ui.note("Visita en curso · Llegada registrada") + Ui.button("Terminar visita", "rutaConfirmarVisita", null, true) + CapturaCodigoUi.render("rutaCodigoLeido", "rutaModoAutomatico", get("codigoAutomatico") == "1", q, linea, true) + Ui.sw("usar","Mostrar imágenes",get("usarFotos")=="1").replace("<input ","<input data-ruta-photos data-linea='$linea' ") + Ui.button("Ver pedido · ${total.money()}", "rutaCarrito", null, false)) +
                        "<div class='ruta-chips'>" + Ui.button("Todo", "rutaCatalogo", null, true) + repo.lineas(false).take(30).joinToString("") { l -> Ui.button(l.text("nombre"),"rutaCatalogo", mapOf("linea" to l.int("codigo")), true) } + "</div><div id='ruta-resultados'>" + fichas(linea,q,args.int("pagina",1)) + "</div>"
            }

            "editar", "cantidad" -> {
                // The quantity field defaults to 1 for a new item and to the stored quantity when
                // editing.
                Ui.card(Ui.title(args.text("nombre")) + Ui.note("${args.text("codigo")} · ${Decimal.parse(args.text("precio")).money()} por ${args.text("kgmpza")}") + Ui.form(if (screen=="editar") "rutaCantidad" else "rutaAgregar", Ui.hidden("codigo",args.text("codigo"))+Ui.input("cantidad",if (args.bool("productofraccionario")) "Cantidad / peso" else "Piezas", if (args.text("cantidad").isBlank()) "1" else args.text("cantidad"),"number",true)+Ui.textarea("nota","Nota del producto (opcional)",args.text("nota")), if (screen=="editar") "Actualizar cantidad" else "Agregar al pedido"))
            }

            "carrito" -> Ui.card(Ui.title("Mi pedido · $recipient") + Ui.note("${partidas.size} productos · Total estimado ${total.money()}") + Ui.note(if (draft.bool("cliente_temporal")) "Cliente temporal · $recipient" else "Cliente asignado mediante su QR")) + partidas.joinToString("") { Ui.card(Ui.title(it.text("nombre")) + Ui.note("${it.text("cantidad")} ${it.text("kgmpza")} × ${Decimal.parse(it.text("precio")).money()} = ${(Decimal.parse(it.text("cantidad"))*Decimal.parse(it.text("precio"))).money()}") + (if (it.text("nota").isBlank()) "" else Ui.note("Nota: ${it.text("nota")}")) + Ui.button("Cantidad / nota", "rutaEditar", mapOf("codigo" to it.text("codigo")),true) + Ui.button("Quitar", "rutaQuitar", mapOf("codigo" to it.text("codigo")),true)) } + (if (draft["pendiente"] != null) Ui.card(Ui.note("Tu pedido está por confirmar. Conservamos tus productos para que puedas volver a intentarlo.") + Ui.button("Reintentar confirmación", "rutaGuardar", null, false) + Ui.button("Actualizar precios", "rutaPrecioActualizar", null, true)) else Ui.button(if (draft.bool("visita_cerrada")) "Confirmar pedido y finalizar" else "Revisar y enviar a venta en espera", if (draft.bool("visita_cerrada")) "rutaGuardar" else "rutaConfirmar", null, false)) + Ui.button("Seguir agregando", "rutaCatalogo", null, true)
            else -> Ui.note("Abre un pedido desde el inicio.")
        }
        val g = gps()
        // The GPS status strip is added to every screen.
        val status = "<div class='ruta-gps-status'>" + Ui.note(if (g.bool("activo")) if (g.containsKey("latitud")) "● Tu ubicación está activa" else "● Buscando tu ubicación…" else "○ Activa tu ubicación para trabajar") + Ui.button(if (g.bool("activo")) "Mi ubicación" else "Activar ubicación", "rutaGps", null, true) + "</div>"
        val licencia = get("license").takeIf(String::isNotBlank)?.let(Json::obj).orEmpty()
        // A YYYY-MM-DD expiry becomes DD/MM/YYYY. Any other text is shown as is, or "SIN FECHA
        // REGISTRADA" when blank.
        val vence = licencia.text("vence").take(10).let { raw -> if (Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""").matches(raw)) "${raw.substring(8, 10)}/${raw.substring(5, 7)}/${raw.substring(0, 4)}" else raw.ifBlank { "SIN FECHA REGISTRADA" } }
        val updates = if (aviso.isNotBlank()) Ui.card(Ui.note(aviso)) else ""
        // The open-order banner appears whenever a visit is open or an order is pending, on every
        // screen.
        val final = Ui.page("NORNELIA VENTAS", "LICENCIA VENCE: $vence", "<div class='card ruta-envio-status'><span id='ruta-offline-texto'>${Ui.esc(runCatching { Json.obj(call("rutaOfflineEstado")).text("texto") }.getOrDefault(""))}</span></div>" + status + (if (!draft.bool("visita_abierta") && draft["pendiente"]==null) "" else Ui.card(Ui.title("Pedido abierto · $recipient") + Ui.button("Continuar / finalizar pedido","rutaContinuarPedido",null,false))) + updates + content)
        // Styles and script are injected by replacing the page's closing style and body tags,
        // which the page must contain. The script polls NorneLia.estadoRutaOffline every 15 s and
        // rewrites order status texts in the browser.
        return final.replace("</style>", VentasRutaUi.css + "</style>")
            .replace("</body>", "<script>${VentasRutaUi.js}\nfunction estadoRutaLocal(){try{if(!window.NorneLia||!NorneLia.estadoRutaOffline)return;const e=JSON.parse(NorneLia.estadoRutaOffline());const t=document.getElementById('ruta-offline-texto');if(t)t.textContent=e.texto||'';(e.pedidos||[]).forEach(p=>{document.querySelectorAll('[data-ruta-envio-id]').forEach(n=>{if(n.dataset.rutaEnvioId===p.uuid){n.textContent=p.estado==='guardado'?'Recibido en oficina · '+p.folio:p.estado==='revision'?'Requiere revisión · '+p.aviso:'Guardado en el teléfono · pendiente de envío automático';const tarjeta=n.closest('.ruta-order');const folio=tarjeta&&tarjeta.querySelector('.ruta-eyebrow');if(folio)folio.textContent=p.estado==='guardado'?p.folio:p.estado==='revision'?'PENDIENTE DE REVISIÓN':'PENDIENTE DE ENVÍO';}});});}catch(_){}}\nestadoRutaLocal();setInterval(estadoRutaLocal,15000);\n</script></body>")
    }
}
