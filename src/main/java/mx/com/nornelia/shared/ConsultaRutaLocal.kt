/*
 * Finds the table named after the first top-level FROM of a SQL string, returning it lowercased
 * without schema prefix or backticks. The scan steps through the string character by character,
 * skipping quoted literals and comments and tracking parenthesis depth so a FROM inside a subquery
 * is ignored. It returns "" when no table can be read.
 */
package mx.com.nornelia.shared

object ConsultaRutaLocal {
    /**
     * Example: "select * from `db`.`Ventas` v" collects "db.Ventas", stopping at the space, and
     * returns "ventas".
     */
    fun tablaPrincipal(sql: String): String {
        // Holds the opening quote character while the scan is inside a literal, and null
        // otherwise.
        var comilla: Char? = null
        var parentesis = 0
        var indice = 0
        while (indice < sql.length) {
            val caracter = sql[indice]
            if (comilla != null) {
                // A backslash skips the escaped character, and a doubled quote ('' or "") stays
                // inside the literal.
                if (caracter == '\\') indice++
                else if (caracter == comilla) {
                    if (sql.getOrNull(indice + 1) == comilla) indice++
                    else comilla = null
                }
                indice++
                continue
            }
            when {
                caracter == '"' || caracter == '\'' || caracter == '`' -> comilla = caracter
                caracter == '/' && sql.getOrNull(indice + 1) == '*' -> {
                    val fin = sql.indexOf("*/", indice + 2)
                    // An unterminated block comment gives ""; otherwise the index lands on the
                    // closing '/' and the shared increment moves past it.
                    if (fin < 0) return ""
                    indice = fin + 1
                }
                // Both '#' and "--" start a line comment. If there is no newline, the rest of the
                // text is comment, so "" is returned.
                caracter == '#' || caracter == '-' && sql.getOrNull(indice + 1) == '-' -> {
                    val salto = sql.indexOf('\n', indice + 1)
                    if (salto < 0) return ""
                    indice = salto
                }
                caracter == '(' -> parentesis++
                caracter == ')' -> parentesis--
                caracter.isLetter() || caracter == '_' -> {
                    // Whole words are read, so "fromx" or "desde_from" never match. The `continue`
                    // skips the final increment because the index already sits past the word.
                    val inicio = indice
                    while (indice < sql.length && (sql[indice].isLetterOrDigit() || sql[indice] == '_')) indice++
                    if (parentesis == 0 && sql.substring(inicio, indice).equals("from", true)) {
                        while (indice < sql.length && sql[indice].isWhitespace()) indice++
                        if (sql.getOrNull(indice) == '(') return ""
                        val crudo = StringBuilder()
                        while (indice < sql.length && (sql[indice].isLetterOrDigit() || sql[indice] in setOf('_', '.', '`'))) {
                            if (sql[indice] != '`') crudo.append(sql[indice])
                            indice++
                        }
                        return crudo.toString().substringAfterLast('.').lowercase()
                    }
                    continue
                }
            }
            indice++
        }
        return ""
    }
}
