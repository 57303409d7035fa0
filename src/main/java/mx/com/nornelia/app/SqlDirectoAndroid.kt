/*
 * Chooses between the native and JDBC backends per configuration, remembering the choice until the
 * configuration changes or cerrar runs.
 */
package mx.com.nornelia.app

import mx.com.nornelia.shared.SentenciaRuta

class SqlDirectoAndroid : SqlDirecto {
    private val nativo = SqlDirectoNativo(); private val jdbc = SqlDirectoJdbc()
    private var elegido: SqlDirecto? = null; private var config: ConexionMovil? = null
    /**
     * A new configuration closes both backends; the native one is tried first, and JDBC only when
     * its error mentions unsupported SQL authentication or required TLS.
     */
    @Synchronized override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> { if (config != cfg) { cerrar(); config = cfg }; elegido?.let { return it.consultar(cfg, sql, p) }; return try { nativo.consultar(cfg, sql, p).also { elegido = nativo } } catch (error: Exception) { nativo.cerrar(); if ("autenticación SQL no compatible" in (error.message ?: "") || "exige TLS" in (error.message ?: "")) jdbc.consultar(cfg, sql, p).also { elegido = jdbc } else throw error } }
    /**
     * Works only after consultar has chosen a backend for this same configuration, as iniciar's
     * probe does.
     */
    @Synchronized override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>) = elegido?.takeIf { config == cfg }?.ejecutar(cfg, sql, p) ?: error("Inicia la conexión antes de guardar")
    @Synchronized override fun loteRuta(cfg: ConexionMovil, pasos: List<SentenciaRuta>) = elegido?.takeIf { config == cfg }?.loteRuta(cfg, pasos) ?: error("Inicia la conexión antes de guardar")
    @Synchronized override fun cerrar() { nativo.cerrar(); jdbc.cerrar(); elegido = null; config = null }
}
