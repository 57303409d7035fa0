package mx.com.nornelia.app

object RutaServidor {
    private const val NUBE = "nube-caja.example"

    /**
     * The bare server name from what the user typed: no scheme, user, path, query or port
     * ("mysql://u@[fe80::1]:3306/db" gives "fe80::1"). A bare IPv6 literal is kept whole.
     */
    fun host(texto: String): String {
        var h = texto.trim().substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        h = h.substringAfterLast('@')
        return when {
            h.startsWith("[") -> h.substringAfter('[').substringBefore(']')
            h.count { it == ':' } == 1 -> h.substringBefore(':')
            else -> h
        }.trim().trimEnd('.')
    }

    fun esNorneLiaCloud(texto: String): Boolean =
        host(texto).lowercase().let { it == NUBE || it.endsWith(".$NUBE") }
}
