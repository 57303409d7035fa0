/*
 * Reads and writes JSON without external libraries. parse() runs the recursive Lector over the
 * whole text and rejects trailing content, and obj() narrows that result to a map. stringify()
 * walks maps, iterables and scalars through escribir, using cadena for keys and strings. numero()
 * writes floating values in plain decimal form, and the map readers and Ui.esc reuse it for
 * numbers.
 */
package mx.com.nornelia.shared

/** JSON sin dependencias: objetos como LinkedHashMap, arreglos como List, enteros como Long y los demás
 *  números como Double; ningún número se escribe en notación científica. */
object Json {
    fun parse(text: String): Any? {
        // Trailing whitespace is skipped before the length check, so "1 " passes while "1 x"
        // fails.
        val p = Lector(text); val v = p.valor(); p.espacio()
        require(p.i == text.length) { "JSON inválido" }
        return v
    }

    /** Objeto JSON; un texto vacío es un objeto vacío. */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?> =
        if (text.isBlank()) emptyMap() else parse(text) as? Map<String, Any?> ?: throw IllegalArgumentException("Se esperaba un objeto JSON")

    fun stringify(v: Any?): String = StringBuilder().also { escribir(it, v) }.toString()

    /**
     * Non-finite doubles are written as null. Map keys go through toString, and any unmatched
     * value, such as a character, is written as its quoted toString.
     */
    private fun escribir(b: StringBuilder, v: Any?) {
        when (v) {
            null -> b.append("null")
            is Boolean -> b.append(v)
            is Double, is Float -> if (v.toDouble().isFinite()) b.append(numero(v)) else b.append("null")
            is Number -> b.append(numero(v))
            is Map<*, *> -> { b.append('{'); v.entries.forEachIndexed { i, (k, x) -> if (i > 0) b.append(','); cadena(b, k.toString()); b.append(':'); escribir(b, x) }; b.append('}') }
            is Iterable<*> -> { b.append('['); v.forEachIndexed { i, x -> if (i > 0) b.append(','); escribir(b, x) }; b.append(']') }
            else -> cadena(b, v.toString())
        }
    }

    private fun cadena(b: StringBuilder, s: String) {
        b.append('"')
        // Quote, backslash, newline, carriage return and tab get short escapes. Other characters
        // below space get a four-digit hex escape, e.g. code 1 becomes u0001 after the backslash.
        for (c in s) when (c) {
            '"' -> b.append("\\\""); '\\' -> b.append("\\\\"); '\n' -> b.append("\\n"); '\r' -> b.append("\\r"); '\t' -> b.append("\\t")
            else -> if (c < ' ') b.append("\\u").append(c.code.toString(16).padStart(4, '0')) else b.append(c)
        }
        b.append('"')
    }

    /** Número en notación decimal simple: 1.0E-5 -> "0.00001", 2.5E7 -> "25000000", 3.0 -> "3". */
    fun numero(n: Number): String {
        if (n !is Double && n !is Float) return n.toString()
        val s = n.toDouble().toString()
        // Double.toString gives either plain digits or a mantissa with E. Without E the exponent
        // defaults to 0.
        val mantisa = s.substringBefore('E'); val exp = s.substringAfter('E', "0").toInt()
        val neg = mantisa.startsWith('-'); val m = mantisa.removePrefix("-")
        // punto is where the point lands after shifting by the exponent. For 1.0E-5, digitos is
        // "10" and punto is 1 + (-5) = -4.
        val digitos = m.replace(".", ""); val punto = m.indexOf('.').let { if (it < 0) m.length else it } + exp
        // The raw result then loses trailing fraction zeros and leading zeros, and gets a leading
        // 0 when it is empty or starts with the point.
        val plano = when {
            // For -4 this builds "0." + "0000" + "10", which the trimming turns into "0.00001".
            punto <= 0 -> "0." + "0".repeat(-punto) + digitos
            // For 2.5E7, digitos "25" and punto 1 + 7 = 8 append six zeros, giving "25000000".
            punto >= digitos.length -> digitos + "0".repeat(punto - digitos.length)
            else -> digitos.substring(0, punto) + "." + digitos.substring(punto)
        }.let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it }.trimStart('0').let { if (it.isEmpty() || it.startsWith('.')) "0$it" else it }
        // A negative value that trims to "0", such as -0.0, prints without the minus sign.
        return if (neg && plano != "0") "-$plano" else plano
    }

    /**
     * Cursor-based reader: i is the next unread index, and each method advances it past what it
     * consumes.
     */
    private class Lector(val s: String) {
        var i = 0
        fun espacio() { while (i < s.length && s[i] in " \t\r\n") i++ }
        fun falla(): Nothing = throw IllegalArgumentException("JSON inválido en la posición $i")
        fun valor(): Any? {
            espacio()
            if (i >= s.length) falla()
            return when (s[i]) {
                '{' -> {
                    i++; val m = LinkedHashMap<String, Any?>(); espacio()
                    // The empty object is handled before the loop because the loop demands a
                    // quoted key first.
                    if (s.getOrNull(i) == '}') { i++; return m }
                    while (true) {
                        espacio(); if (s.getOrNull(i) != '"') falla()
                        val k = texto(); espacio(); if (s.getOrNull(i++) != ':') falla()
                        // A repeated key keeps its last value, since each occurrence overwrites
                        // m[k].
                        m[k] = valor(); espacio()
                        when (s.getOrNull(i++)) { ',' -> continue; '}' -> return m; else -> falla() }
                    }
                }
                '[' -> {
                    i++; val l = ArrayList<Any?>(); espacio()
                    if (s.getOrNull(i) == ']') { i++; return l }
                    while (true) {
                        // After each element a comma or a closing bracket is consumed. A trailing
                        // comma fails because valor then reaches the bracket, which cifra cannot
                        // match.
                        l += valor(); espacio()
                        when (s.getOrNull(i++)) { ',' -> continue; ']' -> return l; else -> falla() }
                    }
                }
                '"' -> texto()
                't' -> palabra("true", true)
                'f' -> palabra("false", false)
                'n' -> palabra("null", null)
                else -> cifra()
            }
        }
        fun palabra(p: String, v: Any?): Any? { if (!s.startsWith(p, i)) falla(); i += p.length; return v }
        fun cifra(): Any {
            // Anything that is not in JSON number form at this position, such as a stray letter,
            // fails here.
            val m = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matchAt(s, i) ?: falla()
            i = m.range.last + 1
            val t = m.value
            // Los enteros que caben en Long quedan exactos; los demás pasan a Double.
            return if (m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) t.toLongOrNull() ?: t.toDouble() else t.toDouble()
        }
        fun texto(): String {
            i++; val b = StringBuilder()
            while (true) {
                if (i >= s.length) falla()
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    // A u escape needs four following characters, or it fails. Any escape letter
                    // not listed fails too.
                    c == '\\' -> when (s.getOrNull(i++)) {
                        '"' -> b.append('"'); '\\' -> b.append('\\'); '/' -> b.append('/'); 'b' -> b.append('\b')
                        'f' -> b.append('\u000C'); 'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                        'u' -> { val h = s.substring(i, minOf(i + 4, s.length)); if (h.length < 4) falla(); b.append(h.toIntOrNull(16)?.toChar() ?: falla()); i += 4 }
                        else -> falla()
                    }
                    // Raw control characters inside a string are rejected.
                    c < ' ' -> falla()
                    else -> b.append(c)
                }
            }
        }
    }
}
