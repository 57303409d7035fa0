package mx.com.nornelia.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

interface HttpJson { fun post(url: String, payload: JSONObject, timeoutMs: Int): JSONObject }

/**
 * POSTs the payload as JSON and parses the JSON answer. When `base` (by default the System property
 * nornelia.cloud.url, e.g. "http://127.0.0.2:8089") is set, it replaces the scheme and host of
 * every URL, keeping the path and query.
 */
class HttpJsonUrl(private val base: String? = System.getProperty("nornelia.cloud.url")) : HttpJson {
    override fun post(url: String, payload: JSONObject, timeoutMs: Int): JSONObject {
        val destino = redirigida(url, base)
        val conexion = destino.openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = "POST"; conexion.doOutput = true
            conexion.connectTimeout = timeoutMs; conexion.readTimeout = timeoutMs
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conexion.setRequestProperty("Accept", "application/json")
            conexion.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val codigo = conexion.responseCode
            // An error status still carries the server's JSON answer, with its message.
            val texto = (if (codigo < 400) conexion.inputStream else conexion.errorStream ?: conexion.inputStream)
                .use { it.readBytes().toString(Charsets.UTF_8) }
            return runCatching { JSONObject(texto) }.getOrElse { throw IOException("El servidor respondió HTTP $codigo sin JSON válido") }
        } finally { conexion.disconnect() }
    }
}

/** With [base] set (a setting such as "http://127.0.0.2:8089"), it replaces the scheme and host of [url], keeping the path and query. */
internal fun redirigida(url: String, base: String?): URL = if (base.isNullOrBlank()) URL(url) else URL(base.trimEnd('/') + URL(url).file)
