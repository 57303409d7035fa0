/*
 * Turns a stored picture value into something an image view can load. https links and data:image
 * URIs pass through unchanged. Text prefixed with 0x is read as hex and any other text as Base64,
 * and when the decoded bytes start with a known image signature they come back as a Base64 data
 * URI. emoji picks a fallback pictogram from keywords in a product name.
 */
package mx.com.nornelia.shared

object Imagenes {
    fun uri(raw: String): String {
        var text = raw.trim()
        if (text.isBlank()) return ""
        // Decoded content that is not a known image is treated as text and unwrapped again, up to 4 levels
        repeat(4) {
            // This is checked on every round, so a decoded layer that turns out to be a link or
            // data URI is returned as is.
            if (text.startsWith("https://", true) || text.startsWith("data:image/", true)) return text
            // Odd-length hex or undecodable Base64 makes the whole result empty rather than the
            // raw text.
            val bytes = runCatching {
                if (text.startsWith("0x", true)) {
                    val hex = text.substring(2); require(hex.length % 2 == 0)
                    ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                } else Base64Codec.decode(text)
            }.getOrElse { return "" }
            // The leading bytes are compared with the standard JPEG, PNG, BMP, GIF and WebP file
            // signatures.
            val mime = when {
                bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
                bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes.copyOfRange(1, 4).decodeToString() == "PNG" -> "image/png"
                bytes.size > 2 && bytes[0] == 'B'.code.toByte() && bytes[1] == 'M'.code.toByte() -> "image/bmp"
                bytes.size > 4 && bytes.copyOfRange(0, 3).decodeToString() == "GIF" -> "image/gif"
                bytes.size > 12 && bytes.copyOfRange(0, 4).decodeToString() == "RIFF" && bytes.copyOfRange(8, 12).decodeToString() == "WEBP" -> "image/webp"
                else -> ""
            }
            if (mime.isNotBlank()) return "data:$mime;base64," + Base64Codec.encode(bytes)
            text = bytes.decodeToString().trim()
        }
        // Content still unrecognized after 4 decodes gives an empty string.
        return ""
    }

    /**
     * Keyword groups are tried in list order as substrings of the uppercased name, and the first
     * match wins. For example, "PAN DE POLLO" gives the chicken pictogram because POLLO is listed
     * before PAN. Names with no match get the cart.
     */
    fun emoji(nombre: String) = nombre.uppercase().let { n ->
        listOf(listOf("REFRESCO", "COCA", "PEPSI", "AGUA") to "🥤", listOf("CAFE", "CAFÉ") to "☕", listOf("CERVEZA") to "🍺", listOf("PIZZA") to "🍕", listOf("HAMBURG") to "🍔", listOf("TACO") to "🌮", listOf("PASTEL", "POSTRE") to "🍰", listOf("PAPA") to "🍟", listOf("POLLO") to "🍗", listOf("PAN") to "🥖").firstOrNull { it.first.any(n::contains) }?.second ?: "🛒"
    }
}
