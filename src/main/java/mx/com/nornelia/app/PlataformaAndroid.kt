package mx.com.nornelia.app

import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import mx.com.nornelia.shared.Plataforma
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lo que la capa compartida pide al teléfono: ajustes en [SecureStore], el servidor de la tienda (con la copia
 * de Ventas en ruta contestando las lecturas cuando no se alcanza), el caché de catálogos y la Activity.
 */
class PlataformaAndroid(private val actividad: MainActivity) : Plataforma {
    private val seguro = SecureStore(actividad)
    private val servidor = ServidorMovilManager()
    private val catalogo = CatalogoCache(File(actividad.cacheDir, "catalogo"))
    val chat = PlataformaChat(actividad)
    /** La conexión elegida; sigue puesta sin servidor cuando hay copia sin conexión que conteste. */
    @Volatile private var cfg: ConexionMovil? = null
    private val ruta = PlataformaRuta(actividad, servidor, ::conexion)

    override fun call(operation: String, payload: String): String {
        val p = JSONObject(payload.ifBlank { "{}" })
        val hecho = "{}"
        return when (operation) {
            "get" -> JSONObject().put("value", seguro.get(p.getString("key"))).toString()
            "set" -> { seguro.set(p.getString("key"), p.optString("value")); hecho }
            "uuid" -> JSONObject().put("id", UUID.randomUUID().toString()).toString()
            "now" -> JSONObject().put("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).toString()
            "conectar" -> conectar(ConexionMovil.leer(p))
            "query" -> consultar(p).toString()
            "execute" -> servidor.ejecutar(p.getString("sql"), parametros(p)).let { JSONObject().put("filas", it.filas).put("insertID", it.insertID).toString() }
            "catalogQuery" -> catalogo.get(RutaOfflineLocal.cfgKey(conexion()), payload) { consultar(p).toString() }
            "catalogClear" -> { catalogo.clear(); hecho }
            "rutaOfflineEstado" -> RutaOfflineLocal(actividad).use { it.estado(conexion()) }.toString()
            "progress" -> { actividad.progreso(p.optString("text")); hecho }
            "finish" -> { actividad.runOnUiThread(actividad::finish); hecho }
            "external" -> { actividad.abrir(Intent(Intent.ACTION_VIEW, Uri.parse(p.getString("url")))); hecho }
            "share" -> {
                val mime = p.optString("mime").ifBlank { "text/plain" }
                actividad.abrir(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_SUBJECT, p.optString("name"))
                    .putExtra(Intent.EXTRA_TEXT, p.optString("content")).apply { if (mime == "text/html") putExtra(Intent.EXTRA_HTML_TEXT, p.optString("content")) }, p.optString("name")))
                hecho
            }
            "shareText" -> { actividad.abrir(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, p.optString("text")), null)); hecho }
            "scan" -> { actividad.escanear(p.optString("purpose")); hecho }
            "imageFetch" -> JSONObject().put("foto", imagen(p.getString("url"))).toString()
            "imagePick" -> { actividad.elegirImagen(p.optString("source")); hecho }
            else -> if (operation.startsWith("ruta")) ruta.call(operation, p) else chat.call(operation, p) ?: throw UnsupportedOperationException("Operación no disponible en el teléfono: $operation")
        }
    }

    /** Sin servidor, una conexión con copia de ruta descargada sigue elegida y se avisa del motivo. */
    private fun conectar(c: ConexionMovil): String {
        cfg = null
        if (servidor.iniciar(c)) { cfg = c; return JSONObject().put("offline", false).toString() }
        if (!RutaOfflineLocal(actividad).use { it.disponible(c) }) throw SqlMovilException(servidor.ultimoErrorConexion)
        cfg = c
        return JSONObject().put("offline", true).put("error", servidor.ultimoErrorConexion).toString()
    }

    private fun conexion() = cfg ?: throw SqlMovilException("Primero selecciona e inicia un servidor.")

    private fun parametros(p: JSONObject): List<Any?> {
        val a = p.optJSONArray("params") ?: JSONArray()
        return List(a.length()) { a.opt(it).takeUnless { v -> v == JSONObject.NULL } }
    }

    private fun consultar(p: JSONObject): JSONArray {
        val sql = p.getString("sql"); val params = parametros(p)
        return try { JSONArray(servidor.consultar(sql, params).map { JSONObject(it) }) } catch (e: Exception) {
            val sinServidor = !servidor.estaIniciado || e.perdioConexion()
            (if (sinServidor) RutaOfflineLocal(actividad).use { it.consultar(conexion(), sql, params) } else null) ?: throw e
        }
    }

    /** Con la propiedad `nornelia.imagenes.url` (p. ej. "http://127.0.0.2:8091", la búsqueda de stubs/imagenes.py)
     *  ésta reemplaza el esquema y el servidor de cada URL, conservando ruta y consulta. */
    private fun imagen(url: String): String {
        val base = System.getProperty("nornelia.imagenes.url")
        val c = redirigida(url, base).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000; c.readTimeout = 15_000
            require(c.responseCode == 200) { "La imagen no está disponible (HTTP ${c.responseCode})" }
            return Base64.getEncoder().encodeToString(c.inputStream.use { it.readBytes() })
        } finally { c.disconnect() }
    }

    fun cerrar() { ruta.detener(); chat.cerrar(); servidor.detener() }
}
