package mx.com.nornelia.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Request body of the cloud SQL endpoint (api/sql_cloud.php). operation is CONSULTAR (answers
 * `rows`) or EJECUTAR (answers `affected_rows` and `insert_id`; a script of several statements,
 * separated by ";\n", runs in order and a failure names its 1-based `statement_index`). sql keeps
 * its %s placeholders, filled from params in order. Every answer has `status` ("success" or
 * "error") and, on error, `message`.
 */
object ContratoCloud {
    fun payload(cfg: ConexionMovil, operation: String, sql: String, params: List<Any?>): JSONObject = JSONObject()
        .put("operation", operation).put("sql", sql).put("params", JSONArray(params))
        .put("host", RutaServidor.host(cfg.host)).put("port", cfg.puerto).put("database", cfg.baseDatos)
        .put("user", cfg.usuario).put("password", cfg.clave).put("group", cfg.grupo ?: JSONObject.NULL)
}
