package mx.com.nornelia.app

import org.json.JSONObject

class ModuloSqlCloudMovil(private val cfg: ConexionMovil, private val http: HttpJson) {
    private fun enviar(operation: String, sql: String, p: List<Any?>): JSONObject {
        val respuesta = http.post(ENDPOINT, ContratoCloud.payload(cfg, operation, sql, p), 60_000)
        if (!respuesta.optString("status").equals("success", true))
            throw SqlMovilException(respuesta.optString("message").ifBlank { "El servidor en la nube no confirmó la operación" })
        return respuesta
    }

    /**
     * Column names are matched ignoring case, and JSON null becomes Kotlin null, as in SqlDirectoNativo.
     */
    fun consultar(sql: String, p: List<Any?>): List<Map<String, Any?>> {
        val rows = enviar("CONSULTAR", sql, p).optJSONArray("rows") ?: return emptyList()
        return List(rows.length()) { i ->
            val o = rows.getJSONObject(i)
            sortedMapOf<String, Any?>(String.CASE_INSENSITIVE_ORDER).apply { o.keys().forEach { put(it, if (o.isNull(it)) null else o.get(it)) } }
        }
    }

    fun ejecutar(sql: String, p: List<Any?>): ResultadoEjecucionMovil =
        enviar("EJECUTAR", sql, p).let { ResultadoEjecucionMovil(it.optInt("affected_rows"), it.optLong("insert_id")) }

    private companion object { const val ENDPOINT = "https://nube-caja.example/api/sql_cloud.php" }
}
