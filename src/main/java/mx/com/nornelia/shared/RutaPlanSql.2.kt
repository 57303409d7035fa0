package mx.com.nornelia.shared

internal fun Map<String, Any?>.getString(k: String): String {
    val s = text(k)
    require(containsKey(k)) { "Falta $k" }
    return s
}

internal fun Map<String, Any?>.optString(k: String, s: String = ""): String =
    if (get(k) != null) text(k) else s

internal fun Map<String, Any?>.getInt(k: String): Int = getString(k).toInt()

internal fun Map<String, Any?>.getLong(k: String): Long = getString(k).toLong()

internal fun Map<String, Any?>.optLong(k: String): Long = long(k)

internal fun Map<String, Any?>.getDouble(k: String): Double = getString(k).toDouble()

internal fun Map<String, Any?>.getList(k: String): List<Map<String, Any?>> = get(k).rows()

internal fun Map<String, Any?>.opt(k: String): Any? = get(k)

internal fun List<Map<String, Any?>>.length(): Int = size

internal fun List<Map<String, Any?>>.getRow(i: Int): Map<String, Any?> = this[i]
