/*
 * Manages the phone's link to a store server: iniciar validates a configuration, rejects loopback
 * hosts, probes it with a trivial query and stores it only if that succeeds, turning any failure
 * into readable text in ultimoErrorConexion. Later queries, statements and batches go over HTTP
 * through the cloud module when optimizarPhp is on and the host is recognised as cloud, and to the
 * direct SQL backend otherwise. The calls that connect or run SQL are synchronized, and consultar,
 * ejecutar and ejecutarLoteRuta need a successful iniciar first.
 */
package mx.com.nornelia.app

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.sql.SQLException
import java.sql.SQLTimeoutException
import javax.net.ssl.SSLException
import mx.com.nornelia.shared.SentenciaRuta

class ServidorMovilManager(
    private val http: HttpJson = HttpJsonUrl(),
    private val directo: SqlDirecto = SqlDirectoAndroid(),
) {
    /**
     * Set only after a successful probe and cleared on stop or on any new attempt; volatile so
     * estaIniciado, which reads it without the lock, sees the latest value.
     */
    @Volatile private var configuracion: ConexionMovil? = null
    var optimizarPhp: Boolean = true
    var ultimoErrorConexion: String = ""
        private set
    val estaIniciado: Boolean get() = configuracion != null

    @Synchronized fun iniciar(cfg: ConexionMovil): Boolean {
        // Cleared first so a failed attempt, even when switching servers, leaves the manager not
        // started rather than still on the old server.
        configuracion = null; ultimoErrorConexion = ""
        return try {
            cfg.validar(); require(RutaServidor.host(cfg.host).lowercase() !in setOf("localhost", "127.0.0.1", "::1", "0.0.0.0")) { "El QR apunta al propio teléfono. Usa la IP del servidor de la tienda." }
            // A probe that returns no rows counts as a failure, so a configuration is kept only
            // after a real round trip.
            consultarEn(cfg, "SELECT 1 AS conexion_ok", emptyList()).isNotEmpty() || throw IllegalArgumentException("El servidor no confirmó la conexión.")
            configuracion = cfg; true
        } catch (error: Exception) {
            ultimoErrorConexion = describirFallo(cfg, error); false
        } catch (error: LinkageError) {
            ultimoErrorConexion = describirFallo(cfg, error); false
        }
    }

    private fun describirFallo(cfg: ConexionMovil, error: Throwable): String {
        val causas = generateSequence(error) { it.cause }.take(8).toList()
        // The last SQLException in the cause chain is the deepest one; its vendor code picks the
        // message, e.g. 1045 gives the access-denied text.
        val sql = causas.filterIsInstance<SQLException>().lastOrNull()
        val base = when {
            sql?.errorCode == 1045 -> "MySQL rechazó el acceso. Comprueba que el usuario tenga acceso desde el teléfono."
            sql?.errorCode == 1049 -> "MySQL no encontró la base de datos configurada."
            causas.any { it is UnknownHostException } -> "No se pudo localizar el nombre o IP del servidor."
            causas.any { it is ConnectException } -> "El servidor rechazó la conexión en ese puerto."
            causas.any { it is SocketTimeoutException || it is SQLTimeoutException } -> causas.filterIsInstance<SocketTimeoutException>().firstOrNull()?.message ?: "El servidor no respondió dentro del tiempo de conexión."
            causas.any { it is SSLException } -> "No se pudo negociar la conexión segura con MySQL."
            else -> causas.lastOrNull()?.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
        }
        val mensaje = if (cfg.clave.isNotEmpty()) base.replace(cfg.clave, "[protegido]") else base
        val servidor = runCatching { RutaServidor.host(cfg.host) }.getOrDefault("servidor configurado")
        val detalle = sql?.let { "\nCódigo MySQL: ${it.errorCode}; estado: ${it.sqlState.orEmpty()}" }.orEmpty()
        // Only the first 450 characters of the cause are kept; the MySQL code and state are
        // appended after the cut.
        return "No se pudo conectar a $servidor:${cfg.puerto}.\n${mensaje.take(450)}$detalle"
    }
    @Synchronized fun detener() { configuracion = null; directo.cerrar() }
    @Synchronized fun cambiarConexion(cfg: ConexionMovil): Boolean = iniciar(cfg)
    private fun consultarEn(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> =
        if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).consultar(sql, p) else directo.consultar(cfg, sql, p)
    @Synchronized fun consultar(sql: String, p: List<Any?> = emptyList()): List<Map<String, Any?>> =
        consultarEn(configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor."), sql, p)
    /** Ejecuta todos los pasos en una sola transacción. */
    @Synchronized fun ejecutarLoteRuta(pasos: List<SentenciaRuta>): ResultadoEjecucionMovil {
        val cfg = configuracion ?: throw SqlMovilException("Conecta el servidor primero")
        require(pasos.isNotEmpty())
        return if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) {
            // For cloud hosts all steps become one script wrapped in START TRANSACTION and COMMIT,
            // and parameters are flattened in step order so they line up with the placeholders.
            val sql = "START TRANSACTION;\n" + pasos.joinToString(";\n") { it.sql } + ";\nCOMMIT;"
            val parametros = buildList { pasos.forEach { addAll(it.parametros) } }
            val respuesta = http.post("https://nube-caja.example/api/sql_cloud.php", ContratoCloud.payload(cfg, "EJECUTAR", sql, parametros), 180_000)
            // statement_index minus 2 selects the failing step's own error text; a missing index
            // gives 0, then -2, and the generic message.
            if (!respuesta.optString("status").equals("success", true)) throw SqlMovilException((pasos.getOrNull(respuesta.optInt("statement_index", 0) - 2)?.error ?: "No se confirmó el lote") + ". Los datos pendientes se conservan para reintentar.")
            ResultadoEjecucionMovil(respuesta.optInt("affected_rows"), respuesta.optLong("insert_id"))
        } else directo.loteRuta(cfg, pasos)
    }
    @Synchronized fun ejecutar(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor.")
        return if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).ejecutar(sql, p) else directo.ejecutar(cfg, sql, p)
    }
}
