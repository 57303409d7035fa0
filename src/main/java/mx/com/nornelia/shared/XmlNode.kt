package mx.com.nornelia.shared

/** Nodo genérico de un árbol XML. */
data class XmlNode(
    val name: String,
    val attrs: Map<String, Any>,
    val children: List<XmlNode>,
    val text: String,
) {
    /** Nombre sin el prefijo de espacio de nombres. */
    val localName: String get() = name.substringAfter(':')

    /**
     * Direct children only; returns the first case-insensitive match, ignoring any prefix.
     */
    fun child(name: String): XmlNode? = children.firstOrNull { it.localName.equals(name, ignoreCase = true) }

    /**
     * Depth-first in document order; also returns matches nested inside matches, never this node
     * itself.
     */
    fun descendants(name: String): List<XmlNode> {
        val out = mutableListOf<XmlNode>()
        for (c in children) {
            if (c.localName.equals(name, ignoreCase = true)) out.add(c)
            out.addAll(c.descendants(name))
        }
        return out
    }
}
