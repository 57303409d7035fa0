/*
 * Contract for backends that reach a server directly; batch execution fails by default and closing
 * does nothing.
 */
package mx.com.nornelia.app

import mx.com.nornelia.shared.SentenciaRuta

interface SqlDirecto { fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>>; fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil; fun loteRuta(cfg: ConexionMovil, pasos: List<SentenciaRuta>): ResultadoEjecucionMovil = throw SqlMovilException("Transacción no disponible"); fun cerrar() {} }
