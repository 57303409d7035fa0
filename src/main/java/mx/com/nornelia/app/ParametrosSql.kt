package mx.com.nornelia.app

/**
 * Turns the shared code's `%s` markers into `?` placeholders. A `%` inside quoted text
 * ('%Y-%m-%d', LIKE '%') is left alone.
 */
object ParametrosSql {
    class Compilada(val sql: String, val parametros: List<Any?>)

    fun compilar(sql: String, params: List<Any?>) = Compilada(reemplazar(sql, "%s") { "?" }, params.toList())

    /**
     * Replaces each [marca] outside '…', "…" and `…` quotes with bloque(n), n counting from 0.
     * Inside '…' and "…" a backslash escapes the next character; a doubled quote closes and reopens.
     */
    internal fun reemplazar(sql: String, marca: String, bloque: (Int) -> String): String {
        val salida = StringBuilder(sql.length); var comilla: Char? = null; var n = 0; var i = 0
        while (i < sql.length) {
            val c = sql[i]
            when {
                comilla != null -> {
                    if (c == '\\' && comilla != '`' && i + 1 < sql.length) { salida.append(c).append(sql[i + 1]); i += 2; continue }
                    if (c == comilla) comilla = null
                }
                c == '\'' || c == '"' || c == '`' -> comilla = c
                sql.startsWith(marca, i) -> { salida.append(bloque(n++)); i += marca.length; continue }
            }
            salida.append(c); i++
        }
        return salida.toString()
    }
}
