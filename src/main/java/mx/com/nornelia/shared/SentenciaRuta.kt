/*
 * Immutable holder for an SQL text, its bound parameters and an error message.
 */
package mx.com.nornelia.shared

public data class SentenciaRuta(
    val sql: String,
    val parametros: List<Any?>,
    val error: String,
)
