/*
 * Keeps a local SQLite copy of one route's prices, customers, company data and order history so
 * sales can go on without a connection, and queues orders taken offline until they can be sent.
 * descargar pulls everything from the server through ServidorMovilManager into rows tagged with a
 * fresh generation UUID. It then switches the copias row for the scope to that generation in one
 * transaction and deletes the previous generation. If it fails, it deletes the new rows instead.
 * consultar answers the app's SQL-shaped queries from that copy, and encolar stores orders as
 * 'pendiente' for a sender that uses pendientes, confirmar, revisar and reintentar. Every lookup
 * depends on scope, which joins a hash of the connection settings with the terminal's empresa,
 * bodega, caja and serie.
 */
package mx.com.nornelia.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import mx.com.nornelia.shared.ConsultaRutaLocal
import org.json.JSONArray
import org.json.JSONObject

/**
 * One database file serves every connection and terminal; rows are separated by generation or
 * scope instead of by file. copia and the copiaMem cache are guarded by this instance's monitor,
 * so the cache stays coherent only when callers share one instance.
 */
class RutaOfflineLocal(private val context: Context) :
    SQLiteOpenHelper(context, "ventas_ruta_sin_conexion.db", null, 1) {

    /**
     * Holds the per-connection terminal JSON, the connection and PIN saved with each queued order,
     * and the last employee who queued an order on each connection.
     */
    private val secure = SecureStore(context)

    init {
        // Write-ahead logging lets readers use the last committed copy while a download writes new
        // generation rows in the same file.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // FULL makes each commit wait for the log to reach storage, so an order is on disk once
        // encolar's transaction ends, even across a power loss.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // One row per scope; generacion names the product and client rows currently in use, and
        // datos holds the meta JSON built by descargar, without the generation, which copia adds
        // on read.
        db.execSQL("CREATE TABLE copias(scope TEXT PRIMARY KEY,generacion TEXT NOT NULL,datos TEXT NOT NULL)")
        // Codes are unique per generation ignoring ASCII case, so two server codes that differ
        // only in case make insertOrThrow fail and abort the download. busqueda and nombre_orden
        // hold normalized text for accent-insensitive search and sorting; the two day columns
        // drive the weekday filter in consultar.
        db.execSQL("CREATE TABLE productos(generacion TEXT NOT NULL,codigo TEXT NOT NULL COLLATE NOCASE,busqueda TEXT NOT NULL,linea INTEGER NOT NULL,nombre_orden TEXT NOT NULL,dia_mostrar INTEGER NOT NULL,dia_ocultar INTEGER NOT NULL,datos TEXT NOT NULL,PRIMARY KEY(generacion,codigo))")
        // Leads with generacion and linea, the columns the catalog search always or optionally
        // filters on.
        db.execSQL("CREATE INDEX buscar_producto ON productos(generacion,linea,nombre_orden,codigo)")
        db.execSQL("CREATE TABLE clientes(generacion TEXT NOT NULL,id INTEGER NOT NULL,datos TEXT NOT NULL,PRIMARY KEY(generacion,id))")
        // estado moves from 'pendiente' to 'guardado' or 'revision'; downloaded history enters
        // directly as 'guardado'. hash catches a reused uuid with different content, proximo is an
        // epoch-millisecond time before which the sender skips the row, and intentos counts
        // retries.
        db.execSQL("CREATE TABLE pedidos(uuid TEXT PRIMARY KEY,scope TEXT NOT NULL,empleado INTEGER NOT NULL,hash TEXT NOT NULL,payload TEXT NOT NULL,detalle TEXT NOT NULL,estado TEXT NOT NULL,respuesta TEXT NOT NULL,creado TEXT NOT NULL,aviso TEXT NOT NULL DEFAULT '',intentos INTEGER NOT NULL DEFAULT 0,proximo INTEGER NOT NULL DEFAULT 0)")
        // Serves the pendientes query, which filters on estado and proximo.
        db.execSQL("CREATE INDEX enviar_pedido ON pedidos(estado,proximo)")
    }

    /**
     * Falls back to 1 for each field when nothing is stored, the same defaults scope uses, so an
     * unconfigured terminal and an explicit 1/1/1/1 map to the same scope.
     */
    fun terminal(cfg: ConexionMovil): JSONObject {
        val json = secure.get("terminal_${cfg.id}").takeIf { it.isNotBlank() }
        return if (json != null) JSONObject(json) else
            JSONObject().put("empresa", 1).put("bodega", 1).put("caja", 1).put("serie", 1)
    }

    /**
     * Last parsed meta and the scope it belongs to; the stored JSON carries its generation, which
     * copia compares before reusing it.
     */
    private var copiaMem: Pair<String, JSONObject>? = null

    /**
     * Reads only the generation first, which is cheap, and reuses the cached JSON when both scope
     * and generation match. Otherwise it parses datos again and caches the result. After a
     * download switches the scope to a new UUID, the old cache entry no longer matches and is
     * replaced. Returns null when the scope has never been downloaded.
     */
    @Synchronized private fun copia(scope: String): JSONObject? {
        val gen = readableDatabase.rawQuery(
            "SELECT generacion FROM copias WHERE scope=?",
            arrayOf(scope)
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: return null
        copiaMem?.takeIf { it.first == scope && it.second.optString("generacion") == gen }?.let {
            return it.second
        }
        return readableDatabase.rawQuery(
            "SELECT datos,generacion FROM copias WHERE scope=?",
            arrayOf(scope)
        ).use { c ->
            if (c.moveToFirst()) JSONObject(c.getString(0)).put("generacion", c.getString(1))
                .also { copiaMem = scope to it } else null
        }
    }

    /**
     * True once a download has been committed for the scope of the currently stored terminal.
     */
    fun disponible(cfg: ConexionMovil): Boolean {
        return copia(scope(cfg, terminal(cfg))) != null
    }

    /**
     * Product JSON from one generation; because codigo is NOCASE, "abc" finds a row stored as
     * "ABC". Returns null when absent.
     */
    private fun producto(gen: String, codigo: String) =
        readableDatabase.rawQuery(
            "SELECT datos FROM productos WHERE generacion=? AND codigo=?",
            arrayOf(gen, codigo)
        ).use { c -> if (c.moveToFirst()) JSONObject(c.getString(0)) else null }

    /**
     * Client JSON from one generation by numeric id, or null when the id was not downloaded.
     */
    private fun clientePorId(gen: String, id: Long) =
        readableDatabase.rawQuery(
            "SELECT datos FROM clientes WHERE generacion=? AND id=?",
            arrayOf(gen, id.toString())
        ).use { c -> if (c.moveToFirst()) JSONObject(c.getString(0)) else null }

    /**
     * Turns the server's row maps into JSON objects, keeping column names as keys and row order as
     * returned.
     */
    private fun array(rows: List<Map<String, Any?>>): JSONArray {
        val out = JSONArray()
        rows.forEach { out.put(JSONObject(it)) }
        return out
    }

    /**
     * The %s markers in sql correspond, in order, to the values in p.
     */
    private fun q(server: ServidorMovilManager, sql: String, vararg p: Any): JSONArray =
        array(server.consultar(sql, p.toList()))

    /**
     * Null, blank or non-numeric values become zero instead of throwing, so a missing price column
     * prices at 0.
     */
    private fun decimal(v: Any?): BigDecimal = v?.toString()?.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * The client's tomarprecionum picks the list unless the client is missing or has 0, in which
     * case the company list from meta applies. List 0 uses base_precio as is; lists 1 to 5 add
     * ajusteN percent. For example, base 80, list 2 and ajuste2 12.5 give 80 × 1.125 = 90.000,
     * which rounds to 90.00. Any other list number throws. The product is copied through its
     * string form, so the stored row is not changed.
     */
    private fun precio(p: JSONObject, meta: JSONObject, clienteId: Long): JSONObject {
        val gen = meta.getString("generacion")
        val cliente = clientePorId(gen, clienteId)
        val lista = when {
            cliente == null -> meta.optInt("lista")
            cliente.optInt("tomarprecionum") == 0 -> meta.optInt("lista")
            else -> cliente.optInt("tomarprecionum")
        }
        if (lista !in 0..5)
            throw IllegalArgumentException("La lista de precios del cliente requiere revisión en oficina.")
        val ajuste = if (lista == 0) BigDecimal.ZERO else decimal(p.opt("ajuste$lista"))
        val precio = decimal(p.opt("base_precio"))
            .multiply(BigDecimal.ONE + ajuste.divide(BigDecimal(100)))
            .setScale(2, RoundingMode.HALF_UP)
        return JSONObject(p.toString()).put("precio", precio.toPlainString())
    }

    /**
     * Runs entirely against the remote server, writing new generation rows page by page. It
     * publishes them only at the end, so the previous copy remains usable until the final
     * transaction commits.
     */
    fun descargar(
        cfg: ConexionMovil,
        t: JSONObject,
        empleado: JSONObject,
        pin: String,
        fotos: Boolean,
        progress: (String) -> Unit
    ): JSONObject {
        // The scope comes from the terminal passed in, not from the stored one, so the stored
        // terminal must match it for later lookups to find this copy.
        val scope = scope(cfg, t)
        // A new generation lets the new rows live beside the current copy; nothing old is touched
        // until the switch.
        val generation = UUID.randomUUID().toString()
        val server = ServidorMovilManager()
        // Set only after the switch commits; the finally block uses it to remove a half-written
        // generation.
        var terminado = false
        try {
            progress("Conectando para descargar los precios…")
            // Nothing has been written yet at this point, so failing here leaves the local copy
            // exactly as it was.
            if (!server.iniciar(cfg))
                throw IllegalStateException("No se pudo descargar. Revisa la conexión; tu copia anterior se conserva.")
            val id = empleado.getLong("id")
            val emp = if (id == 10000L && pin == "MASTER_PIN_PLACEHOLDER")
                JSONObject().put("id", 10000).put("nombre", "CLAVE MAESTRA").put("nivacc", 1).put("permisos", "")
            else q(
                server,
                "SELECT id,IFNULL(nombre,'') nombre,IFNULL(nivacc,999) nivacc,IFNULL(permisos,'') permisos FROM empleados WHERE id=%s AND COALESCE(NoActivado,0)=0 AND REPLACE(REPLACE(TRIM(CAST(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER') AS CHAR)),CHAR(13),''),CHAR(10),'')=%s LIMIT 1",
                id, pin
            ).optJSONObject(0) ?: throw IllegalStateException("La clave del empleado no está activa. Inicia sesión con la clave vigente.")
            // The terminal's company row, including the company's default price list; a missing
            // row aborts the download.
            val empresa = q(
                server,
                "SELECT empresa,rfc,direccion,telefono,email,IFNULL(listaprecios,0) lista,TO_BASE64(logo) logo FROM generales WHERE id=%s",
                t.getInt("empresa")
            ).optJSONObject(0) ?: throw IllegalStateException("No se encontró la empresa")
            // Si la tabla no trae logo, se intenta descargar el del grupo; un fallo se ignora.
            if (empresa.optString("logo").isBlank()) {
                // Any failure here, including the size limit below, leaves the logo blank and lets
                // the download go on.
                runCatching {
                    val grupoLicencia = q(
                        server,
                        "SELECT IFNULL(id_grupo_propietario,'') grupo FROM licencias_tv WHERE IFNULL(id_grupo_propietario,'')<>'' ORDER BY id DESC LIMIT 1"
                    ).optJSONObject(0)?.optString("grupo").orEmpty()
                    // The owner group from the newest license row wins; otherwise a positive
                    // cfg.grupo is used. Without either, no logo is fetched.
                    val grupo = grupoLicencia.ifBlank { cfg.grupo?.takeIf { it > 0 }?.toString().orEmpty() }
                        .uppercase()
                    if (grupo.isBlank()) return@runCatching
                    // URLEncoder encodes a space as '+', which is replaced by %20 so the value
                    // works as a path segment.
                    val carpetaGrupo = URLEncoder.encode(grupo, "UTF-8").replace("+", "%20")
                    val carpetaBase = URLEncoder.encode(cfg.baseDatos.uppercase(), "UTF-8").replace("+", "%20")
                    val conexion = URL(
                        "https://archivos.example/clientes/$carpetaGrupo/$carpetaBase/Logo/logo.jpg"
                    ).openConnection()
                    // Eight-second limits for connecting and for each read keep a slow host from
                    // stalling the download.
                    conexion.connectTimeout = 8000
                    conexion.readTimeout = 8000
                    conexion.inputStream.use { flujo ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        var total = 0
                        while (true) {
                            val leido = flujo.read(buffer)
                            if (leido < 0) break
                            total += leido
                            // Stops as soon as the running total passes 5 MiB (5,242,880 bytes);
                            // the IllegalArgumentException from require is swallowed by
                            // runCatching, so an oversized logo is simply dropped.
                            require(total <= 5 * 1024 * 1024)
                            out.write(buffer, 0, leido)
                        }
                        val bytes = out.toByteArray()
                        require(bytes.size <= 5 * 1024 * 1024)
                        empresa.put("logo", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    }
                }
            }
            if (empresa.optString("logo").isNotBlank()) {
                // The logo is stored through CatalogoCache as a one-element JSON array under a key
                // unique to this generation. The returned string is unwrapped back to the base64
                // value.
                val cache = CatalogoCache(File(context.cacheDir, "ruta-logo"))
                val logo = cache.get(scope, "logo-$generation") {
                    JSONArray().put(JSONObject().put("foto", empresa.optString("logo"))).toString()
                }
                empresa.put("logo", JSONArray(logo).optJSONObject(0)?.optString("foto").orEmpty())
            }
            val lineas = q(
                server,
                "SELECT id codigo,UPPER(IFNULL(nombre,'')) nombre,IFNULL(descripcion,'') descripcion FROM linea ORDER BY nombre"
            )
            // Everything consultar later serves for non-product tables is kept in this one JSON
            // object, stored in copias.datos.
            val meta = JSONObject()
                .put("fecha", fecha())
                .put("empleado", emp)
                .put("empresa", empresa)
                .put("lista", empresa.optInt("lista"))
                .put("lineas", lineas)
                .put("terminal", t)
                .put("cfg", cfgKey(cfg))
            // Clave de los QR; si la lectura falla se guarda vacía.
            val qr = runCatching {
                // HEX keeps the binary key as text inside the JSON.
                q(server, "SELECT HEX(clave) clave FROM ruta_qr_config WHERE id=1")
                    .optJSONObject(0)?.optString("clave").orEmpty()
            }.getOrDefault("")
            meta.put("qr", qr)
            // Cuentas bancarias de la empresa; si la consulta falla se guarda una lista vacía.
            val cuentas = runCatching {
                q(
                    server,
                    "SELECT UPPER(TRIM(IFNULL(empresa,''))) nombre,UPPER(TRIM(IFNULL(banco,''))) banco,TRIM(IFNULL(cuenta,'')) cuenta,TRIM(IFNULL(clabe,'')) clabe,TRIM(IFNULL(tarjeta,'')) tarjeta,LOWER(TRIM(IFNULL(email,''))) email,TRIM(IFNULL(linkpago,'')) linkpago FROM cuentas_banco WHERE IFNULL(idempresa,0)=%s ORDER BY empresa,banco,id",
                    t.getInt("empresa")
                )
            }.getOrDefault(JSONArray())
            meta.put("cuentas", cuentas)
            // These lists are returned as is by consultar for generales, generalesbodega,
            // generalescaja and st.
            meta.put("empresas", q(server, "SELECT id,empresa,rfc FROM generales ORDER BY id"))
            meta.put("bodegas", q(server, "SELECT idempresa,idbodega,nombrebodega FROM generalesbodega ORDER BY idempresa,idbodega"))
            meta.put("cajas", q(server, "SELECT DISTINCT idempresa,idbodega,nocaja FROM generalescaja ORDER BY idempresa,idbodega,nocaja"))
            meta.put("series", q(server, "SELECT id,descripcion FROM st ORDER BY id"))
            // Keyset paging: each page asks for codes greater than the last one stored, 200 at a
            // time, so no product is skipped or repeated between pages.
            var productos = 0
            var ultimo = ""
            while (true) {
                val rows = q(
                    server,
                    "SELECT a.codigo,a.nombre,a.kgmpza,a.productofraccionario,IFNULL(a.linea,0) linea,IFNULL(a.taquillamostrardia,0) taquillamostrardia,IFNULL(a.dianomostrar,0) dianomostrar,IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio) base_precio,IFNULL(a.precio2,0) ajuste1,IFNULL(a.precio3,0) ajuste2,IFNULL(a.precio4,0) ajuste3,IFNULL(a.precio5,0) ajuste4,IFNULL(a.precio6,0) ajuste5 FROM almacen a LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s LEFT JOIN precios pr ON pr.codigo=a.codigo AND pr.idempresa=%s AND pr.idbodega=%s WHERE COALESCE(a.codigodesactivado,0)=0 AND COALESCE(a.soloalmacen,1)=1 AND a.codigo>%s ORDER BY a.codigo LIMIT 200",
                    t.getInt("empresa"), t.getInt("bodega"), t.getInt("empresa"), t.getInt("bodega"), ultimo
                )
                // Each page commits on its own. A failing insert rolls back that page, and the
                // exception reaches the finally block, which deletes the pages already written.
                writableDatabase.beginTransaction()
                try {
                    for (i in 0 until rows.length()) {
                        val row = rows.getJSONObject(i)
                        ultimo = row.getString("codigo")
                        writableDatabase.insertOrThrow("productos", null, ContentValues().apply {
                            put("generacion", generation)
                            put("codigo", row.getString("codigo"))
                            // Joining code and name lets one LIKE term match either; normalizing
                            // makes "Café" searchable as "cafe".
                            put("busqueda", normalizar("${row.getString("codigo")} ${row.optString("nombre")}"))
                            put("linea", row.optInt("linea"))
                            put("nombre_orden", normalizar(row.optString("nombre")))
                            put("dia_mostrar", row.optInt("taquillamostrardia"))
                            put("dia_ocultar", row.optInt("dianomostrar"))
                            put("datos", row.toString())
                        })
                        productos++
                    }
                    writableDatabase.setTransactionSuccessful()
                } finally {
                    writableDatabase.endTransaction()
                }
                progress("Productos y precios descargados: $productos")
                // A short page means the end. When the total is an exact multiple of 200, one more
                // query returns an empty page before the loop stops.
                if (rows.length() != 200) break
            }
            var ultimoCliente = 0L
            var clientes = 0
            // Same paging as products, keyed on the numeric id and 300 per page.
            while (true) {
                val rows = q(
                    server,
                    "SELECT id,COALESCE(NULLIF(nombre,''),nombrefactura) nombre,nombrefactura,COALESCE(NULLIF(direccion,''),direccionfactura) direccion,numexterior,numinterior,colonia,codigopostal,COALESCE(NULLIF(whatsapp,''),telefono) telefono,COALESCE(NULLIF(email,''),mailfactura) email,rfc,rfcfactura,IFNULL(tomarprecionum,0) tomarprecionum FROM clientes WHERE COALESCE(betado,0)=0 AND id>%s ORDER BY id LIMIT 300",
                    ultimoCliente
                )
                writableDatabase.beginTransaction()
                try {
                    for (i in 0 until rows.length()) {
                        val row = rows.getJSONObject(i)
                        ultimoCliente = row.getLong("id")
                        writableDatabase.insertOrThrow("clientes", null, ContentValues().apply {
                            put("generacion", generation)
                            put("id", ultimoCliente)
                            put("datos", row.toString())
                        })
                        clientes++
                    }
                    writableDatabase.setTransactionSuccessful()
                } finally {
                    writableDatabase.endTransaction()
                }
                progress("Clientes descargados: $clientes")
                if (rows.length() != 300) break
            }
            // Walks this generation's codes in batches of 30 by OFFSET, asks the server for base64
            // foto and imagen for each batch, and caches each response under the generation and
            // offset.
            if (fotos) {
                val cache = CatalogoCache(File(context.cacheDir, "ruta-descarga-imagenes"))
                var desplazamiento = 0
                while (true) {
                    val codigos = readableDatabase.rawQuery(
                        "SELECT codigo FROM productos WHERE generacion=? ORDER BY codigo LIMIT 30 OFFSET ?",
                        arrayOf(generation, desplazamiento.toString())
                    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
                    if (codigos.isEmpty()) break
                    // One %s is generated per code, matching the codigos list passed as
                    // parameters.
                    val sql = "SELECT a.codigo,TO_BASE64((SELECT foto FROM fotosmercancia WHERE codigo=a.codigo AND foto IS NOT NULL AND LENGTH(foto)>0 LIMIT 1)) foto,TO_BASE64((SELECT imagen FROM imagenes WHERE codigo=a.codigo AND imagen IS NOT NULL AND LENGTH(imagen)>0 LIMIT 1)) imagen FROM almacen a WHERE a.codigo IN (${codigos.joinToString(",") { "%s" }})"
                    val imagenes = JSONArray(cache.get(scope, "$generation-$desplazamiento") { array(server.consultar(sql, codigos)).toString() })
                    for (i in 0 until imagenes.length()) {
                        val row = imagenes.getJSONObject(i)
                        // Rows returned for a code with no local product are skipped.
                        producto(generation, row.getString("codigo"))?.let {
                            it.put("foto", row.optString("foto")).put("imagen", row.optString("imagen"))
                            // Each update commits on its own, outside any explicit transaction.
                            writableDatabase.execSQL(
                                "UPDATE productos SET datos=? WHERE generacion=? AND codigo=?",
                                arrayOf(it.toString(), generation, row.getString("codigo"))
                            )
                        }
                    }
                    desplazamiento += codigos.size
                    progress("Imágenes descargadas: $desplazamiento de $productos")
                    // With 65 products this gives batches of 30, 30 and 5, and stops after the
                    // short batch.
                    if (codigos.size != 30) break
                }
            }
            progress("Preparando tus pedidos anteriores…")
            // Failure while importing past orders is ignored; the download still completes without
            // them.
            runCatching {
                val pedidos = q(
                    server,
                    "SELECT * FROM ruta_pedidos WHERE empresa=%s AND bodega=%s AND caja=%s AND empleado=%s AND estado='guardado' ORDER BY id DESC LIMIT 100",
                    t.getInt("empresa"), t.getInt("bodega"), t.getInt("caja"), id
                )
                if (pedidos.length() > 0) {
                    // At most the 100 newest orders in state 'guardado' for this terminal and
                    // employee are imported.
                    val uuids = List(pedidos.length()) { pedidos.getJSONObject(it).getString("uuid") }
                    val partidas = array(
                        server.consultar(
                            "SELECT pedido,codigo,descripcion nombre,cantidad,precio,importe FROM ruta_pedido_partidas WHERE pedido IN (${uuids.joinToString(",") { "%s" }}) ORDER BY pedido,renglon",
                            uuids
                        )
                    )
                    // Groups line items by order uuid while keeping the server's order and row
                    // sequence.
                    val porPedido = LinkedHashMap<String, JSONArray>()
                    for (i in 0 until partidas.length()) {
                        val p = partidas.getJSONObject(i)
                        porPedido.getOrPut(p.getString("pedido")) { JSONArray() }.put(p)
                    }
                    writableDatabase.beginTransaction()
                    try {
                        for (i in 0 until pedidos.length()) {
                            val p = pedidos.getJSONObject(i)
                            val uuid = p.getString("uuid")
                            // CONFLICT_IGNORE keeps any local row with the same uuid, so an order
                            // still queued or already imported is never overwritten. Imported rows
                            // get an empty payload and state 'guardado', so pendientes never picks
                            // them up.
                            writableDatabase.insertWithOnConflict("pedidos", null, ContentValues().apply {
                                put("uuid", uuid)
                                put("scope", scope)
                                put("empleado", id)
                                put("hash", p.optString("datos_hash"))
                                put("payload", "{}")
                                put("detalle", (porPedido[uuid] ?: JSONArray()).toString())
                                put("estado", "guardado")
                                put("respuesta", p.toString())
                                put("creado", p.optString("creado"))
                            }, SQLiteDatabase.CONFLICT_IGNORE)
                        }
                        writableDatabase.setTransactionSuccessful()
                    } finally {
                        writableDatabase.endTransaction()
                    }
                }
            }
            // A fresh 24-byte salt and the PBKDF2 hash of the PIN are stored with the employee, so
            // login can check the PIN later without the server.
            val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
            val auth = JSONObject()
                .put("sal", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("hash", Base64.encodeToString(clave(pin, salt), Base64.NO_WRAP))
                .put("empleado", emp)
            // The previous generation has to be read before the copias row is replaced, or it
            // could not be deleted afterward.
            val previaMeta = copia(scope)
            val previa = previaMeta?.optString("generacion")
            meta.put("productos", productos).put("clientes", clientes).put("auth", auth)
            // Switching the pointer and deleting the old rows happen in one transaction, so
            // readers see either the complete old copy or the complete new one.
            writableDatabase.beginTransaction()
            try {
                writableDatabase.insertWithOnConflict("copias", null, ContentValues().apply {
                    put("scope", scope)
                    put("generacion", generation)
                    put("datos", meta.toString())
                }, SQLiteDatabase.CONFLICT_REPLACE)
                if (!previa.isNullOrBlank()) {
                    writableDatabase.delete("productos", "generacion=?", arrayOf(previa))
                    writableDatabase.delete("clientes", "generacion=?", arrayOf(previa))
                }
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
            // Drops the cached meta under the same lock copia uses.
            synchronized(this) { copiaMem = null }
            terminado = true
            return estado(cfg)
        } finally {
            // The server session is always stopped. On failure, only this generation's rows are
            // removed, leaving the previous copy intact.
            server.detener()
            if (!terminado) {
                writableDatabase.delete("productos", "generacion=?", arrayOf(generation))
                writableDatabase.delete("clientes", "generacion=?", arrayOf(generation))
            }
        }
    }

    /**
     * Returns null when there is no copy, throws when the PIN does not match, and otherwise
     * returns the stored employee as a one-row array. MessageDigest.isEqual compares the whole
     * arrays without stopping at the first difference.
     */
    fun login(cfg: ConexionMovil, pin: String): JSONArray? {
        val meta = copia(scope(cfg, terminal(cfg))) ?: return null
        val auth = meta.getJSONObject("auth")
        val salt = Base64.decode(auth.getString("sal"), Base64.NO_WRAP)
        val expected = Base64.decode(auth.getString("hash"), Base64.NO_WRAP)
        if (!MessageDigest.isEqual(clave(pin, salt), expected))
            throw IllegalArgumentException("Sin conexión puedes entrar con la clave del empleado que descargó esta ruta. Para cambiar de empleado, conéctate y descarga sus precios.")
        return JSONArray().put(auth.getJSONObject("empleado"))
    }

    /**
     * Routes by the query's main table, taken from ConsultaRutaLocal.tablaPrincipal, and by fixed
     * fragments of the lowercased SQL. Returns null when no copy exists for the current terminal
     * or the table is not one it serves.
     */
    fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): JSONArray? {
        val sqlMinusculas = sql.lowercase()
        val tabla = ConsultaRutaLocal.tablaPrincipal(sql)
        // Los pedidos guardados en el teléfono se consultan antes que la copia descargada.
        if (tabla == "ruta_pedido_partidas") detalle(cfg, p.firstOrNull().toString())?.let {
            return it.getJSONArray("partidas")
        }
        if (tabla == "ruta_pedidos") {
            if ("where uuid=" in sqlMinusculas) {
                detalle(cfg, p.firstOrNull().toString())?.getJSONObject("cabecera")?.let {
                    // A query starting with "select uuid" gets no rows for a local order that is
                    // not yet 'guardado'; other queries receive the local header.
                    return if (sqlMinusculas.startsWith("select uuid") && it.optString("estado") != "guardado")
                        JSONArray() else JSONArray().put(it)
                }
            } else {
                // Local history is returned when it has rows or a copy exists; otherwise the
                // lookup falls through and ends with null, because there is no copy.
                historial(cfg).takeIf { it.length() > 0 || disponible(cfg) }?.let { return it }
            }
        }
        val meta = copia(scope(cfg, terminal(cfg))) ?: return null
        val gen = meta.getString("generacion")
        // This query shape is answered from the offline PIN check; its first parameter is handed
        // to login as the PIN.
        if (tabla == "empleados" && "as nombre" in sqlMinusculas && "aes_decrypt" in sqlMinusculas)
            return login(cfg, p.firstOrNull()?.toString().orEmpty())
        if (tabla == "ruta_qr_config") return arrayOf<JSONObject?>(JSONObject().put("clave", meta.optString("qr"))).filasNoNulas()
        if (tabla == "ruta_pedido_partidas")
            return detalle(cfg, p.firstOrNull().toString())?.getJSONArray("partidas") ?: JSONArray()
        if (tabla == "ruta_pedidos") {
            if ("where uuid=" in sqlMinusculas)
                return arrayOf(detalle(cfg, p.firstOrNull().toString())?.getJSONObject("cabecera")).filasNoNulas()
            return historial(cfg)
        }
        if (tabla == "cuentas_banco") return meta.optJSONArray("cuentas") ?: JSONArray()
        // Answered from the connection settings, not from downloaded data.
        if (tabla == "licencias_tv") return arrayOf<JSONObject?>(JSONObject().put("grupo", cfg.grupo)).filasNoNulas()
        if (tabla == "generalescaja") return meta.getJSONArray("cajas")
        if (tabla == "generalesbodega") return meta.getJSONArray("bodegas")
        if (tabla == "st") return meta.getJSONArray("series")
        if (tabla == "generales")
            // A query that lists ids gets every company; any other generales query gets the
            // terminal's company row.
            return if ("select id," in sqlMinusculas) meta.getJSONArray("empresas") else arrayOf<JSONObject?>(meta.getJSONObject("empresa")).filasNoNulas()
        if (tabla == "clientes")
            // A missing or unparsable id becomes 0 and usually returns an empty array.
            return arrayOf<JSONObject?>(clientePorId(gen, p.firstOrNull()?.toString()?.toLongOrNull() ?: 0L)).filasNoNulas()
        if ("almacen.linea as codigo" in sqlMinusculas || tabla == "linea") return meta.getJSONArray("lineas")
        // Anything else outside almacen cannot be answered offline.
        if (tabla != "almacen") return null
        // Every parameter is treated as a product code; codes with no local product are dropped.
        if ("from fotosmercancia" in sqlMinusculas) return JSONArray(p.mapNotNull { producto(gen, it.toString()) })
        if ("a.codigo in" in sqlMinusculas) {
            val clienteId = p.firstOrNull()?.toString()?.toLongOrNull() ?: 0L
            // The first parameter is the client id for pricing, and the first six parameters are
            // skipped before the codes. For p = [15, a, b, c, d, e, "A1", "B2"], only A1 and B2
            // are looked up, priced for client 15.
            return JSONArray(p.drop(6).mapNotNull { producto(gen, it.toString())?.let { row -> precio(row, meta, clienteId) } })
        }
        if ("where codigo=" in sqlMinusculas) return arrayOf<JSONObject?>(producto(gen, p.firstOrNull().toString())).filasNoNulas()

        // Builds the catalog search over this generation only; every condition is joined with AND.
        val args = mutableListOf<String>(gen)
        val where = StringBuilder("generacion=?")
        var inicio = 0
        // When the SQL filters by line, the first parameter is that line, and the rest are search
        // terms.
        if ("a.linea=%s" in sqlMinusculas) {
            where.append(" AND linea=?")
            args.add(p[0].toString())
            inicio = 1
        }
        // Surrounding % signs are stripped and duplicates removed; each remaining term must match.
        // Backslash, % and _ are escaped so the user's text is matched literally. For example,
        // "%Café%" becomes the pattern %cafe%.
        p.drop(inicio).map { it.toString().removePrefix("%").removeSuffix("%") }.distinct().forEach {
            where.append(" AND busqueda LIKE ? ESCAPE '\\'")
            args.add("%" + normalizar(it).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%")
        }
        // The page offset is read from the SQL text; the page size here is always 36 rows.
        val pagina = Regex("offset (\\d+)").find(sqlMinusculas)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // Calendar counts Sunday as 1 through Saturday as 7. dia_mostrar 0 means always shown,
        // otherwise only on that day; dia_ocultar 0 means never hidden, otherwise hidden on that
        // day. On Tuesday (3), a product with dia_ocultar 3 is left out.
        val hoy = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        where.append(" AND (dia_mostrar=0 OR dia_mostrar=?) AND (dia_ocultar=0 OR dia_ocultar<>?)")
        args.add(hoy.toString())
        args.add(hoy.toString())
        args.add(pagina.toString())
        return readableDatabase.rawQuery(
            "SELECT datos FROM productos WHERE $where ORDER BY nombre_orden,codigo LIMIT 36 OFFSET ?",
            args.toTypedArray()
        ).use { c -> JSONArray().also { json -> while (c.moveToNext()) json.put(JSONObject(c.getString(0))) } }
    }

    /**
     * Drops null entries, so a missing single row becomes an empty result instead of a null
     * element.
     */
    private fun Array<JSONObject?>.filasNoNulas(): JSONArray =
        JSONArray().also { json -> forEach { if (it != null) json.put(it) } }

    /**
     * Saves an order locally and schedules sending. The scope comes from the order's own empresa,
     * bodega, caja and serie, not from the stored terminal. The uuid must be exactly 32 lowercase
     * hex characters, and there must be 1 to 200 lines; otherwise require throws.
     */
    fun encolar(cfg: ConexionMovil, pedido: JSONObject, pin: String): JSONObject {
        val scope = scope(cfg, JSONObject()
            .put("empresa", pedido.getInt("empresa")).put("bodega", pedido.getInt("bodega"))
            .put("caja", pedido.getInt("caja")).put("serie", pedido.getInt("serie")))
        val uuid = pedido.getString("uuid")
        require(uuid.matches(Regex("[a-f0-9]{32}")))
        // The fingerprint makes a resubmission of the same order a no-op while rejecting different
        // content under the same uuid.
        val hash = RutaSqlDirecto.huella(pedido)
        val meta = copia(scope)
        val detalle = JSONArray()
        val partidas = pedido.getJSONArray("partidas")
        require(partidas.length() in 1..200)
        var total = BigDecimal.ZERO
        for (i in 0 until partidas.length()) {
            val p = partidas.getJSONObject(i)
            // Line amounts are left unrounded; only the total is rounded. For example, 3 × 12.50 =
            // 37.50 and 1.5 × 9.99 = 14.985 add up to 52.485, stored as 52.49.
            val importe = decimal(p.opt("cantidad")).multiply(decimal(p.opt("precio")))
            total = total.add(importe)
            detalle.put(JSONObject(p.toString())
                .put("nombre", meta?.let { m -> producto(m.getString("generacion"), p.getString("codigo"))?.optString("nombre") }.orEmpty()
                    .ifBlank { p.optString("nombre").ifBlank { p.getString("codigo") } })
                .put("importe", importe.toPlainString()))
        }
        // Se guardan la conexión y el PIN con que se encoló el pedido para su envío posterior.
        secure.set("ruta_envio_cfg_$uuid", cfg.json().toString())
        secure.set("ruta_envio_pin_$uuid", pin)
        writableDatabase.beginTransaction()
        try {
            // The check and the insert share one transaction, so two calls with the same uuid
            // cannot both insert.
            val actual = readableDatabase.rawQuery("SELECT hash FROM pedidos WHERE uuid=?", arrayOf(uuid))
                .use { c -> if (c.moveToFirst()) c.getString(0) else null }
            if (actual != null && actual != hash)
                throw IllegalArgumentException("Este pedido ya está guardado con otros datos. No lo repitas; revisa Mis pedidos.")
            if (actual == null) {
                // Builds a local response shaped like the server's: id 0, state 'pendiente' and a
                // temporary folio of "R" plus the uuid.
                val fake = JSONObject(pedido.toString()); fake.remove("partidas")
                val respuesta = fake.put("id", 0).put("estado", "pendiente")
                    .put("total", total.setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .put("creado", fecha()).put("foliounico", "R$uuid")
                writableDatabase.insertOrThrow("pedidos", null, ContentValues().apply {
                    put("uuid", uuid); put("scope", scope); put("empleado", pedido.getLong("empleado"))
                    put("hash", hash); put("payload", pedido.toString()); put("detalle", detalle.toString())
                    put("estado", "pendiente"); put("respuesta", respuesta.toString()); put("creado", respuesta.getString("creado"))
                })
            }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
        // Remembers the employee per connection; historial and detalle filter on this value.
        secure.set("ruta_empleado_${cfgKey(cfg)}", pedido.getLong("empleado").toString())
        RutaOfflineSync.solicitar(context)
        return detalle(cfg, uuid)!!.getJSONObject("cabecera")
    }

    /**
     * Returns up to 200 orders, newest first, for the current terminal's scope and the remembered
     * employee, falling back to the employee in the copy and then to "0". The row's current estado
     * and aviso overwrite those inside the stored response.
     */
    fun historial(cfg: ConexionMovil): JSONArray {
        val scope = scope(cfg, terminal(cfg))
        val empleado = secure.get("ruta_empleado_${cfgKey(cfg)}").ifBlank {
            copia(scope(cfg, terminal(cfg)))?.optJSONObject("empleado")?.optLong("id")?.toString() ?: "0"
        }
        return readableDatabase.rawQuery("SELECT respuesta,estado,aviso FROM pedidos WHERE scope=? AND empleado=? ORDER BY rowid DESC LIMIT 200", arrayOf(scope, empleado))
            .use { c -> JSONArray().also { while (c.moveToNext()) it.put(JSONObject(c.getString(0)).put("estado", c.getString(1)).put("aviso", c.getString(2))) } }
    }

    /**
     * Returns a header and its lines, or null when the uuid is not stored for this scope and
     * employee.
     */
    fun detalle(cfg: ConexionMovil, id: String): JSONObject? {
        val scope = scope(cfg, terminal(cfg))
        val empleado = secure.get("ruta_empleado_${cfgKey(cfg)}").ifBlank {
            copia(scope(cfg, terminal(cfg)))?.optJSONObject("empleado")?.optLong("id")?.toString() ?: "0"
        }
        return readableDatabase.rawQuery("SELECT respuesta,detalle,estado,aviso FROM pedidos WHERE scope=? AND uuid=? AND empleado=?", arrayOf(scope, id, empleado))
            .use { c -> if (!c.moveToFirst()) null else JSONObject()
                .put("cabecera", JSONObject(c.getString(0)).put("estado", c.getString(2)).put("aviso", c.getString(3)))
                .put("partidas", JSONArray(c.getString(1))) }
    }

    /**
     * Counts every order not yet 'guardado': 'revision' rows go to revision, and all others count
     * as pending.
     */
    fun estado(cfg: ConexionMovil): JSONObject {
        val scope = scope(cfg, terminal(cfg))
        val meta = copia(scope)
        var pendientes = 0
        var revision = 0
        readableDatabase.rawQuery("SELECT estado,COUNT(*) FROM pedidos WHERE scope=? AND estado<>'guardado' GROUP BY estado", arrayOf(scope)).use { c ->
            while (c.moveToNext()) if (c.getString(0) == "revision") revision += c.getInt(1) else pendientes += c.getInt(1)
        }
        // Resumen de cada pedido del historial con su folio.
        val pedidos = JSONArray()
        val historial = historial(cfg)
        for (i in 0 until historial.length()) {
            val p = historial.getJSONObject(i)
            // A server id above 0 becomes a six-digit folio, so id 42 gives PED-000042; local
            // orders with id 0 get an empty folio.
            pedidos.put(JSONObject().put("uuid", p.optString("uuid")).put("estado", p.optString("estado"))
                .put("folio", if (p.optLong("id") > 0) "PED-${p.optLong("id").toString().padStart(6, '0')}" else "")
                .put("aviso", p.optString("aviso")))
        }
        return JSONObject().put("pedidos", pedidos).put("preparado", meta != null)
            .put("fecha", meta?.optString("fecha").orEmpty()).put("productos", meta?.optInt("productos") ?: 0)
            .put("pendientes", pendientes).put("revision", revision)
            .put("texto", when {
                meta == null -> "Descarga los precios antes de salir."
                revision > 0 -> "$revision pedido(s) requieren revisión · $pendientes por enviar"
                pendientes > 0 -> "$pendientes pedido(s) guardados en el teléfono · envío automático"
                else -> "Precios listos para trabajar sin conexión · pedidos enviados"
            })
    }

    /**
     * Takes the 40 oldest pending orders across all scopes whose retry time has passed.
     */
    fun pendientes(): List<Pair<String, JSONObject>> = readableDatabase.rawQuery(
        "SELECT uuid,payload FROM pedidos WHERE estado='pendiente' AND proximo<=? ORDER BY rowid LIMIT 40",
        arrayOf(System.currentTimeMillis().toString())
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to JSONObject(c.getString(1))) } }

    /**
     * The response must echo the same uuid with state 'guardado', or require throws. An unknown
     * uuid fails check. Response keys are merged over the stored ones, so local fields the server
     * did not return are kept.
     */
    fun confirmar(id: String, respuesta: JSONObject) {
        require(respuesta.optString("uuid") == id && respuesta.optString("estado") == "guardado")
        val actual = readableDatabase.rawQuery("SELECT respuesta FROM pedidos WHERE uuid=?", arrayOf(id))
            .use { c -> check(c.moveToFirst()); JSONObject(c.getString(0)) }
        respuesta.keys().forEach { actual.put(it, respuesta.get(it)) }
        writableDatabase.execSQL("UPDATE pedidos SET estado='guardado',respuesta=?,aviso='' WHERE uuid=?", arrayOf(actual.toString(), id))
    }

    fun revisar(id: String, aviso: String) {
        // Leaves the queue, since pendientes reads only 'pendiente' rows.
        writableDatabase.execSQL("UPDATE pedidos SET estado='revision',aviso=? WHERE uuid=?", arrayOf(aviso, id))
    }

    fun reintentar(id: String) {
        // Every retry waits a fixed 60 seconds whatever intentos is; rows no longer pending are
        // not touched.
        writableDatabase.execSQL("UPDATE pedidos SET intentos=intentos+1,proximo=? WHERE uuid=? AND estado='pendiente'", arrayOf(System.currentTimeMillis() + 60_000, id))
    }

    fun tienePendientes(): Boolean = readableDatabase.rawQuery("SELECT 1 FROM pedidos WHERE estado='pendiente' LIMIT 1", null).use { it.moveToFirst() }

    fun aplazarConexion(cfg: ConexionMovil) {
        // Delays by one minute every pending order whose scope starts with this connection's key.
        writableDatabase.execSQL("UPDATE pedidos SET proximo=? WHERE estado='pendiente' AND scope GLOB ?", arrayOf(System.currentTimeMillis() + 60_000, "${cfgKey(cfg)}_*"))
    }

    fun despertar() {
        // Makes every pending order eligible for the next pendientes call.
        writableDatabase.execSQL("UPDATE pedidos SET proximo=0 WHERE estado='pendiente'")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        /**
         * Any change to these settings (the host ignoring case) yields a new key, so copies and
         * orders saved under the old settings are no longer found.
         */
        fun cfgKey(cfg: ConexionMovil): String =
            CatalogoCache.hash("ruta-offline-1|${cfg.id}|${cfg.tipo}|${cfg.host.lowercase()}|${cfg.puerto}|${cfg.baseDatos}|${cfg.usuario}|${cfg.grupo}")
        /**
         * For example, key K with empresa 2, bodega 5, caja 1 and serie 3 gives K_2_5_1_3; missing
         * fields count as 1.
         */
        fun scope(cfg: ConexionMovil, t: JSONObject): String =
            "${cfgKey(cfg)}_${t.optInt("empresa", 1)}_${t.optInt("bodega", 1)}_${t.optInt("caja", 1)}_${t.optInt("serie", 1)}"
        /**
         * Decomposes characters, removes combining marks and lowercases, so "Canción" becomes
         * "cancion".
         */
        fun normalizar(v: String): String =
            Normalizer.normalize(v, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        /**
         * Local device time, without a zone.
         */
        fun fecha(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        /**
         * PBKDF2 with HMAC-SHA256 over 120,000 iterations gives a 32-byte hash; clearPassword
         * wipes the spec's copy of the PIN characters even when key derivation throws.
         */
        private fun clave(pin: String, salt: ByteArray): ByteArray {
            val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
            return try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                spec.clearPassword()
            }
        }
    }
}
