@file:Suppress("UNCHECKED_CAST")
package mx.com.nornelia.shared

/* Lectores de mapas que llegan de JSON o SQL: cualquier valor se lee como texto, número o bandera; lo ausente,
 * nulo o ilegible da el valor por omisión. */

/** Texto del valor: números sin notación científica, mapas y listas como JSON, nulo como [d]. */
fun text(m: Map<String, Any?>, k: String, d: String = ""): String = when (val v = m[k]) {
    null -> d
    is String -> v
    is Map<*, *>, is Iterable<*> -> Json.stringify(v)
    is Number -> Json.numero(v)
    else -> v.toString()
}

fun long(m: Map<String, Any?>, k: String, d: Long = 0L): Long = when (val v = m[k]) {
    is Long, is Int, is Short, is Byte -> v.toLong()
    is Number -> v.toDouble().let { if (it.isFinite()) it.toLong() else d }
    is Boolean -> if (v) 1L else 0L
    null -> d
    else -> text(m, k).trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.takeIf(Double::isFinite)?.toLong() ?: d }
}

fun int(m: Map<String, Any?>, k: String, d: Int = 0): Int = if (m[k] == null) d else long(m, k, d.toLong()).toInt()

/** Verdadero para true, números distintos de cero y textos como "1", "true", "si", "on". */
fun bool(m: Map<String, Any?>, k: String, d: Boolean = false): Boolean = when (val v = m[k]) {
    null -> d
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    else -> v.toString().trim().lowercase().let { if (it.isEmpty()) d else it in setOf("1", "true", "si", "sí", "on", "yes", "y") || (it.toDoubleOrNull() ?: 0.0) != 0.0 }
}

@JvmName("textDe") fun Map<String, Any?>.text(k: String, d: String = "") = text(this, k, d)
@JvmName("longDe") fun Map<String, Any?>.long(k: String, d: Long = 0L) = long(this, k, d)
@JvmName("intDe") fun Map<String, Any?>.int(k: String, d: Int = 0) = int(this, k, d)
@JvmName("boolDe") fun Map<String, Any?>.bool(k: String, d: Boolean = false) = bool(this, k, d)

/** Filas de una lista JSON; lo que no es lista da vacío y lo que no es objeto se omite. */
fun rows(v: Any?): List<Map<String, Any?>> = (v as? Iterable<*>)?.filterIsInstance<Map<*, *>>()?.map { it as Map<String, Any?> } ?: emptyList()
@JvmName("rowsDe") fun Any?.rows(): List<Map<String, Any?>> = rows(this)
