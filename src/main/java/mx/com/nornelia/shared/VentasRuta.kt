package mx.com.nornelia.shared

@Suppress("UNCHECKED_CAST")
internal fun Any?.row(): Map<String, Any?> = (this as? Map<String, Any?>).orEmpty()

internal fun Map<String, Any?>.items(): List<Map<String, Any?>> = get("partidas")?.rows() ?: emptyList()
