/*
 * Runs SQL for a saved connection through the cloud endpoint. Each call posts ContratoCloud's
 * payload with a 60-second timeout. Any answer whose status is not "success" (ignoring case)
 * becomes a SqlMovilException with the server's message, or a fixed one when that message is
 * blank.
 */
package mx.com.nornelia.app

import org.json.JSONArray
import org.json.JSONObject

class ModuloSqlCloudMovil(private val cfg: ConexionMovil, private val http: HttpJson) {
    private fun enviar(operation: String, sql: String, p: List<Any?>): JSONObject {
        val respuesta = http.post(ENDPOINT, ContratoCloud.payload(cfg, operation, sql, p), 60_000)
        if (!respuesta.optString("status").equals("success", true))
            throw SqlMovilException(respuesta.optString("message").ifBlank { "El servidor en la nube no confirmó la operación" })
        return respuesta
    }

    /** Rows read as SqlDirectoNativo reads them: column names ignoring case, JSON null as null. */
    fun consultar(sql: String, p: List<Any?>): List<Map<String, Any?>> = filas(enviar("CONSULTAR", sql, p).optJSONArray("rows") ?: JSONArray())

    /**
     * A missing affected_rows or insert_id reads as 0.
     */
    fun ejecutar(sql: String, p: List<Any?>): ResultadoEjecucionMovil =
        enviar("EJECUTAR", sql, p).let { ResultadoEjecucionMovil(it.optInt("affected_rows"), it.optLong("insert_id")) }

    private companion object { const val ENDPOINT = "https://nube-caja.example/api/sql_cloud.php" }
}
