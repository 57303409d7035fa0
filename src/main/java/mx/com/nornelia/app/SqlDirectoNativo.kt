/*
 * Runs SQL against a MySQL server through MySqlAndroidClient over a TransporteSqlAndroid socket,
 * and keeps one connection for the last configuration used. Each synchronized entry point compiles
 * the SQL and its parameters with ParametrosSql. It then calls preparar to reconnect or probe the
 * connection and get the configuration JSON. It encodes the parameters as JSON, with byte arrays
 * turned into Base64, and decodes the client's JSON reply into rows or into an affected-row count
 * with an insert id. Only consultar retries, and only once.
 */
package mx.com.nornelia.app

import java.io.IOException
import java.sql.SQLException
import java.sql.SQLNonTransientConnectionException
import java.util.Base64
import mx.com.nornelia.shared.SentenciaRuta
import org.json.JSONArray
import org.json.JSONObject

internal class SqlDirectoNativo : SqlDirecto {
    private val transporte = TransporteSqlAndroid()
    private val cliente = MySqlAndroidClient(transporte)
    private var actual: ConexionMovil? = null
    /**
     * Holds the System.nanoTime of the latest preparar call, which is used to measure idle time.
     */
    private var ultimoUso = 0L

    @Synchronized
    override fun cerrar() {
        cliente.cerrar()
        actual = null
    }

    /**
     * Returns the configuration as a JSON string, with host replaced by what RutaServidor.host
     * gives for it.
     */
    private fun preparar(cfg: ConexionMovil): String {
        val ahora = System.nanoTime()
        // A new config or a dropped socket always reconnects; an open connection idle past
        // CACHE_NS is probed first and closed if the probe fails.
        if (actual != cfg || !transporte.abierto) {
            cliente.cerrar()
            actual = cfg
        } else if (ahora - ultimoUso > CACHE_NS && !cliente.comprobar()) cliente.cerrar()
        // Updated on every call, so the idle time is measured from the previous statement.
        ultimoUso = ahora; return cfg.json().put("host", RutaServidor.host(cfg.host)).toString()
    }

    /**
     * Byte arrays become Base64 strings; every other value goes into the JSONArray as it is.
     */
    private fun parametros(p: List<Any?>) =
        JSONArray(p.map { if (it is ByteArray) Base64.getEncoder().encodeToString(it) else it })

    @Synchronized
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        val qp = ParametrosSql.compilar(sql, p)
        val data = try {
            cliente.execute(preparar(cfg), qp.sql, parametros(qp.parametros).toString(), false)
        } catch (e: Exception) {
            // Retries only text that begins with SELECT (case-insensitive, after leading
            // whitespace), so a write is never sent twice after a lost connection; a second
            // failure propagates.
            if (e.perdioConexion() && qp.sql.trimStart().startsWith("SELECT", true)) {
                cliente.cerrar(); cliente.execute(preparar(cfg), qp.sql, parametros(qp.parametros).toString(), false)
            } else throw e
        }
        return filas(JSONArray(data))
    }

    @Synchronized
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val qp = ParametrosSql.compilar(sql, p)
        val r = JSONObject(cliente.execute(preparar(cfg), qp.sql, parametros(qp.parametros).toString(), true))
        // optInt and optLong give 0 when a key is missing.
        return ResultadoEjecucionMovil(r.optInt("filas"), r.optLong("insertID"))
    }

    @Synchronized
    override fun loteRuta(cfg: ConexionMovil, pasos: List<SentenciaRuta>): ResultadoEjecucionMovil {
        val arreglo = JSONArray()
        pasos.forEach { paso ->
            val qp = ParametrosSql.compilar(paso.sql, paso.parametros)
            // Each step carries its own error value, and all steps go to the server in one
            // executeBatch call.
            arreglo.put(JSONObject().put("sql", qp.sql).put("parametros", parametros(qp.parametros)).put("error", paso.error))
        }
        val r = JSONObject(cliente.executeBatch(preparar(cfg), arreglo.toString()))
        return ResultadoEjecucionMovil(r.optInt("filas"), r.optLong("insertID"))
    }

    /**
     * 10_000_000_000 ns is 10 seconds of idle time before a probe.
     */
    private companion object { const val CACHE_NS = 10_000_000_000L }
}

// Indica si alguna causa del error es una pérdida de conexión con el servidor
internal fun Exception.perdioConexion() = generateSequence<Throwable>(this) { it.cause }.any {
    // Walks the cause chain from this exception down to the root.
    it is IOException || it is SQLNonTransientConnectionException || (it is SQLException && it.sqlState?.startsWith("08") == true)
}

/**
 * Rows use case-insensitive sorted keys, so get("ID") finds a column named "id"; JSON nulls become
 * Kotlin null.
 */
internal fun filas(rows: JSONArray): List<Map<String, Any?>> = List(rows.length()) { i ->
    val o = rows.getJSONObject(i)
    sortedMapOf<String, Any?>(String.CASE_INSENSITIVE_ORDER).apply { o.keys().forEach { put(it, if (o.isNull(it)) null else o.get(it)) } }
}
