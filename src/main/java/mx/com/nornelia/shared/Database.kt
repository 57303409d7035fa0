/*
 * Wraps the SQL text and its positional arguments in a JSON object with sql and params keys, sends
 * it through the platform under the operation name, and parses the reply: query and catalogQuery
 * go through rows, and execute returns one object.
 */
package mx.com.nornelia.shared

class Database(private val platform: Plataforma) {
    fun catalogQuery(sql: String, vararg args: Any?): List<Map<String, Any?>> = rows(
        Json.parse(platform.call("catalogQuery", Json.stringify(mapOf("sql" to sql, "params" to args.toList()))))
    )
    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>> = rows(
        Json.parse(platform.call("query", Json.stringify(mapOf("sql" to sql, "params" to args.toList()))))
    )
    fun execute(sql: String, vararg args: Any?): Map<String, Any?> = Json.obj(
        platform.call("execute", Json.stringify(mapOf("sql" to sql, "params" to args.toList())))
    )
}
