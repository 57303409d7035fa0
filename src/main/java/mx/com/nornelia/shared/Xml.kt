/*
 * Small recursive-descent XML reader that returns one root element with its attributes, children
 * and text. Input is rejected before parsing when it is too long or declares a DOCTYPE or ENTITY.
 * Parser walks a single index over the string, and each helper consumes characters from it in
 * order.
 */
package mx.com.nornelia.shared

internal object Xml {
    /**
     * The limit is 10 shl 20 = 10 485 760 characters. The DOCTYPE and ENTITY checks ignore case
     * and match anywhere, including inside text or CDATA.
     */
    fun parse(value: String): XmlNode {
        // Límite de 10 MiB; sin DTD ni entidades externas
        require(value.length <= 10 shl 20 && !value.contains("<!DOCTYPE", true) && !value.contains("<!ENTITY", true)) { "XML no admitido" }
        // Leading whitespace is dropped before parsing.
        return Parser(value.trimStart()).parse()
    }

    private class Parser(val s: String) {
        /**
         * Shared read position. Every helper advances it, so calls must follow document order.
         */
        var i = 0
        fun space() { while (i < s.length && s[i].isWhitespace()) i++ }
        // Salta instrucciones de proceso y comentarios
        fun skip() { while (true) {
            space(); when {
                // A processing instruction without "?>" fails the require.
                s.startsWith("<?", i) -> i = s.indexOf("?>", i).also { require(it >= 0) } + 2
                s.startsWith("<!--", i) -> comentario()
                else -> return
            }
        } }
        fun comentario() { i = s.indexOf("-->", i).also { require(it >= 0) } + 3 }
        /**
         * Only whitespace, comments and processing instructions may follow the root element;
         * anything else is rejected.
         */
        fun parse(): XmlNode { skip(); val n = element(0); skip(); require(i == s.length) { "XML con contenido adicional" }; return n }
        /**
         * Names use letters, digits and "_:.-". An empty name, for example after "<!" inside an
         * element, fails the require.
         */
        fun name(): String { val a = i; while (i < s.length && (s[i].isLetterOrDigit() || "_:.-".contains(s[i]))) i++; require(i > a); return s.substring(a, i) }
        /**
         * Decodes only the five named entities and numeric references. Other names such as &nbsp;
         * do not match the regex and stay as literal text.
         */
        fun decode(v: String): String = "&(#x[0-9a-fA-F]+|#\\d+|lt|gt|amp|quot|apos);".toRegex().replace(v) { m ->
            when (val e = m.groupValues[1]) {
                "lt" -> "<"; "gt" -> ">"; "amp" -> "&"; "quot" -> "\""; "apos" -> "'"
                else -> {
                    // A number too large for Int makes toInt throw.
                    val c = if (e.startsWith("#x")) e.drop(2).toInt(16) else if (e.startsWith('#')) e.drop(1).toInt() else error("Entidad XML desconocida")
                    // Fuera del plano básico se codifica como par sustituto
                    require(c in 0..0x10FFFF && c !in 0xD800..0xDFFF); if (c <= 0xFFFF) c.toChar().toString() else {
                        // For example, &#x1F600; gives x = 0xF600, so the pair is 0xD800 + 0x3D =
                        // 0xD83D followed by 0xDC00 + 0x200 = 0xDE00.
                        val x = c - 0x10000; "${(0xD800 + (x shr 10)).toChar()}${(0xDC00 + (x and 0x3FF)).toChar()}"
                    }
                }
            }
        }
        fun element(depth: Int): XmlNode {
            // Depths 0 through 63 are allowed, so at most 64 nested levels.
            require(depth < 64 && s.getOrNull(i++) == '<') { "XML incompleto" }; val tag = name(); val attrs = linkedMapOf<String, String>()
            while (true) {
                space()
                // A self-closing tag returns with no children and empty text.
                if (s.startsWith("/>", i)) { i += 2; return XmlNode(tag, attrs, emptyList(), "") }
                if (s.getOrNull(i) == '>') { i++; break }
                // Whitespace between attributes is optional, so a="1"b="2" is accepted. A repeated
                // attribute name keeps its last value.
                val a = name(); space(); require(s.getOrNull(i++) == '='); space(); val q = s.getOrNull(i++)
                // The value runs to the next matching quote, and a missing closing quote fails.
                require(q == '\'' || q == '"'); val st = i; while (i < s.length && s[i] != q) i++; require(i < s.length)
                attrs[a] = decode(s.substring(st, i)); i++
            }
            val children = mutableListOf<XmlNode>(); val text = StringBuilder()
            // Text pieces between children are concatenated, whitespace included, into one text
            // string for the element.
            while (i < s.length) when {
                // The closing name must equal the opening tag; whitespace is allowed before ">".
                s.startsWith("</", i) -> { i += 2; require(name() == tag) { "Cierre XML distinto" }; space(); require(s.getOrNull(i++) == '>'); return XmlNode(tag, attrs, children, text.toString()) }
                s.startsWith("<!--", i) -> comentario()
                // CDATA content is added to the text without entity decoding.
                s.startsWith("<![CDATA[", i) -> { val e = s.indexOf("]]>", i + 9); require(e >= 0); text.append(s.substring(i + 9, e)); i = e + 3 }
                s[i] == '<' -> children += element(depth + 1)
                else -> { val n = s.indexOf('<', i).takeIf { it >= 0 } ?: error("XML incompleto"); text.append(decode(s.substring(i, n))); i = n }
            }
            // Reached when the input ends before the element's closing tag.
            throw IllegalArgumentException("XML sin cierre")
        }
    }
}
