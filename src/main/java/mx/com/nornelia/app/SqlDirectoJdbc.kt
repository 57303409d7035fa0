/*
 * Runs SQL against a MariaDB server over JDBC, keeping one cached connection per instance and
 * reusing it while the config is equal and the connection is open and valid. Each public call
 * compiles its SQL and parameters with ParametrosSql, then runs inside conConexion, which
 * reconnects when needed. consultar returns rows, ejecutar runs one update and reports the
 * generated id, and loteRuta runs several steps in one transaction. The cached pair is read and
 * changed only under the instance monitor.
 */
package mx.com.nornelia.app

import java.net.URISyntaxException
import java.sql.Blob
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types
import java.util.Base64
import java.util.Properties
import java.util.TreeMap
import mx.com.nornelia.shared.SentenciaRuta

class SqlDirectoJdbc : SqlDirecto {
    /**
     * The config the cached connection was opened with. It is compared by equality to decide
     * whether the connection can be reused.
     */
    private var cachedConfig: ConexionMovil? = null
    private var cachedConnection: Connection? = null

    @Synchronized
    override fun cerrar() {
        // Close errors are swallowed, so both fields are cleared even when the connection is
        // already broken.
        runCatching { cachedConnection?.close() }
        cachedConnection = null
        cachedConfig = null
    }

    @Throws(ClassNotFoundException::class, URISyntaxException::class, SQLException::class)
    private fun <T> conConexion(cfg: ConexionMovil, block: (Connection) -> T): T = synchronized(this) {
        // `isClosed != false` is also true when no connection is cached (null != false), so the
        // first call connects.
        if (cachedConfig != cfg || cachedConnection?.isClosed != false) {
            cerrar()
            cachedConnection = conectar(cfg)
            cachedConfig = cfg
        } else if (!runCatching { cachedConnection?.isValid(3) == true }.getOrDefault(false)) {
            // isValid failed, timed out after 3 seconds or threw, so the stale connection is
            // replaced.
            cerrar()
            cachedConnection = conectar(cfg)
            cachedConfig = cfg
        }
        try {
            // The block runs while the monitor is held, so calls on one instance are serialized on
            // the single connection.
            block(cachedConnection!!)
        } catch (error: SQLException) {
            // SQLState class 08: connection exception, the cached connection is dropped
            if (error.sqlState?.startsWith("08") == true) cerrar()
            // After a class 08 error the cache is empty, so the next call reconnects.
            throw error
        }
    }

    @Throws(ClassNotFoundException::class, URISyntaxException::class, SQLException::class)
    private fun conectar(cfg: ConexionMovil): Connection {
        Class.forName("org.mariadb.jdbc.Driver")
        val servidor = RutaServidor.host(cfg.host)
        // IPv6 literals need brackets in the JDBC URL
        val hostJdbc = if (':' in servidor) "[$servidor]" else servidor
        val propiedades = Properties().apply {
            setProperty("user", cfg.usuario)
            setProperty("password", cfg.clave)
            // Values are in milliseconds: 10 s to connect and 30 s per socket read.
            setProperty("connectTimeout", "10000")
            setProperty("socketTimeout", "30000")
            setProperty("useServerPrepStmts", "false")
        }
        val conexion = DriverManager.getConnection(
            "jdbc:mariadb://$hostJdbc:${cfg.puerto}/${cfg.baseDatos}",
            propiedades
        )
        // If SET NAMES fails, the new connection is closed before rethrowing, so it is not left
        // open.
        try { conexion.createStatement().use { it.execute("SET NAMES utf8mb4") } } catch (error: Exception) { conexion.close(); throw error }
        return conexion
    }

    @Throws(SQLException::class)
    private fun PreparedStatement.bind(p: List<Any?>) {
        p.forEachIndexed { i, value ->
            when {
                // JDBC parameters are 1-based, so list item i binds to position i + 1.
                value == null -> setNull(i + 1, Types.NULL)
                value is ByteArray -> setBytes(i + 1, value)
                else -> setObject(i + 1, value)
            }
        }
    }

    @Throws(ClassNotFoundException::class, URISyntaxException::class, SQLException::class)
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        val preparada = ParametrosSql.compilar(sql, p)
        return conConexion(cfg) { conexion ->
        conexion.prepareStatement(preparada.sql).use { statement ->
            statement.queryTimeout = 30; statement.bind(preparada.parametros)
            statement.executeQuery().use { set ->
                val meta = set.metaData; val resultado = ArrayList<Map<String, Any?>>()
                while (set.next()) {
                    // Keys are case-insensitive. Two labels differing only in case collapse into
                    // one entry, and the later column wins.
                    val fila = TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)
                    for (i in 1..meta.columnCount) {
                        val raw = set.getObject(i)
                        // Binary values come back as Base64 text. Blob bytes are read from
                        // position 1 up to the length cast to Int.
                        fila[meta.getColumnLabel(i)] = when (raw) {
                            is ByteArray -> Base64.getEncoder().encodeToString(raw)
                            is Blob -> try { Base64.getEncoder().encodeToString(raw.getBytes(1, raw.length().toInt())) } finally { raw.free() }
                            else -> raw
                        }
                    }
                    resultado.add(fila)
                }
                resultado
            }
        }
        }
    }

    @Throws(ClassNotFoundException::class, URISyntaxException::class, SQLException::class, SqlMovilException::class)
    override fun loteRuta(cfg: ConexionMovil, pasos: List<SentenciaRuta>): ResultadoEjecucionMovil = conConexion(cfg) { conexion ->
        val autoCommitPrevio = conexion.autoCommit; var cambios = 0
        // With auto-commit off, all steps commit or roll back together. The old setting is
        // restored in finally, because the cached connection is reused later.
        conexion.autoCommit = false
        try {
            for (paso in pasos) {
                val preparada = ParametrosSql.compilar(paso.sql, paso.parametros)
                try {
                    // Negative update counts are added as 0.
                    conexion.prepareStatement(preparada.sql).use { statement -> statement.queryTimeout = 30; statement.bind(preparada.parametros); cambios += statement.executeUpdate().coerceAtLeast(0) }
                } catch (error: Exception) {
                    // Any step failure carries that step's own error text. The outer catch then
                    // rolls back and rethrows this wrapped exception.
                    throw SqlMovilException("${paso.error}. El pedido o lote no se confirmó; puedes reintentarlo.", error)
                }
            }
            conexion.commit()
            ResultadoEjecucionMovil(cambios, 0)
        } catch (error: Exception) {
            // A failed rollback is ignored, so the original error is the one that propagates.
            runCatching { conexion.rollback() }
            throw error
        } finally { conexion.autoCommit = autoCommitPrevio }
    }

    @Throws(ClassNotFoundException::class, URISyntaxException::class, SQLException::class)
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val preparada = ParametrosSql.compilar(sql, p)
        return conConexion(cfg) { conexion ->
        conexion.prepareStatement(preparada.sql).use { statement ->
            statement.queryTimeout = 30; statement.bind(preparada.parametros)
            val cambios = statement.executeUpdate()
            var id = 0L
            // The check uses the uncompiled SQL with leading whitespace removed and ignores case,
            // so "  Insert into…" matches. LAST_INSERT_ID is read on the same connection. Other
            // statements report id 0.
            val trimmed = sql.trimStart()
            if (trimmed.startsWith("insert", true)) {
                conexion.createStatement().use { extra ->
                    extra.executeQuery("SELECT LAST_INSERT_ID()").use { set -> if (set.next()) id = set.getLong(1) }
                }
            }
            ResultadoEjecucionMovil(cambios, id)
        }
        }
    }
}
