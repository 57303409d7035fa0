/*
 * Builds and displays chat attachment messages. payload turns an uploaded file's description into
 * a JSON string tagged with the nornelia-chat-1 protocol. render reads such a string back into
 * HTML: an inline image, audio or video element, the file name, an optional caption and an
 * open/download button. Both sides share the capitalized keys Protocolo, Tipo, Texto, Url, Nombre
 * and Mime and the type words imagen, audio and video, so a change on one side must be matched on
 * the other. Any other message body is shown as a plain note.
 */
package mx.com.nornelia.shared

/** Contenido de archivos adjuntos del chat: genera y muestra las cargas útiles del protocolo. */
object ChatContenido {
    /**
     * Maps a category label to one string of emoji escapes separated by single spaces. Because it
     * is a LinkedHashMap, iteration follows the order declared here, from Caras to Simbolos.
     */
    val emojis: LinkedHashMap<String, String> = linkedMapOf(
        "Caras" to "\uD83D\uDE00 \uD83D\uDE03 \uD83D\uDE04 \uD83D\uDE01 \uD83D\uDE06 \uD83D\uDE05 \uD83D\uDE02 " +
            "\uD83E\uDD23 \uD83D\uDE0A \uD83D\uDE07 \uD83D\uDE42 \uD83D\uDE43 \uD83D\uDE09 \uD83D\uDE0C " +
            "\uD83D\uDE0D \uD83E\uDD70 \uD83D\uDE18 \uD83D\uDE17 \uD83D\uDE19 \uD83D\uDE1A \uD83D\uDE0B " +
            "\uD83D\uDE1B \uD83D\uDE1D \uD83D\uDE1C \uD83E\uDD2A \uD83E\uDD28 \uD83E\uDDD0 \uD83E\uDD13 " +
            "\uD83D\uDE0E \uD83E\uDD78 \uD83E\uDD29 \uD83E\uDD73 " +
            "\uD83D\uDE0F \uD83D\uDE12 \uD83D\uDE1E \uD83D\uDE14 \uD83D\uDE1F \uD83D\uDE15 \uD83D\uDE41 " +
            "\u2639\uFE0F \uD83D\uDE23 \uD83D\uDE16 \uD83D\uDE2B \uD83D\uDE29 \uD83E\uDD7A \uD83D\uDE22 " +
            "\uD83D\uDE2D \uD83D\uDE24 \uD83D\uDE20 \uD83D\uDE21 \uD83E\uDD2C \uD83E\uDD2F " +
            "\uD83D\uDE33 \uD83E\uDD75 \uD83E\uDD76 \uD83D\uDE31 \uD83D\uDE28 \uD83D\uDE30 \uD83D\uDE25 " +
            "\uD83D\uDE13 \uD83E\uDD17 \uD83E\uDD14 \uD83E\uDEE3 \uD83E\uDD2D \uD83E\uDEE2 \uD83E\uDEE1 " +
            "\uD83E\uDD2B \uD83E\uDEE0 \uD83E\uDD25 " +
            "\uD83D\uDE36 \uD83D\uDE10 \uD83D\uDE11 \uD83D\uDE2C \uD83D\uDE44 \uD83D\uDE2F \uD83D\uDE26 " +
            "\uD83D\uDE27 \uD83D\uDE2E \uD83D\uDE32 \uD83E\uDD71 \uD83D\uDE34 \uD83E\uDD24 \uD83D\uDE2A " +
            "\uD83D\uDE35 \uD83E\uDD10 \uD83E\uDD74 \uD83E\uDD22 \uD83E\uDD2E \uD83E\uDD27 \uD83D\uDE37 " +
            "\uD83E\uDD12 \uD83E\uDD15 \uD83D\uDE08 \uD83D\uDC7F \uD83E\uDD20 \uD83D\uDCA9 " +
            "\uD83D\uDC7B \uD83D\uDC80",
        "Gestos" to "\uD83D\uDC4B \uD83E\uDD1A \uD83D\uDD90\uFE0F \u270B \uD83D\uDD96 \uD83E\uDEF1 " +
            "\uD83E\uDEF2 \uD83E\uDEF3 \uD83E\uDEF4 \uD83D\uDC4C \uD83E\uDD0C \uD83E\uDD0F \u270C\uFE0F " +
            "\uD83E\uDD1E \uD83E\uDEF0 \uD83E\uDD1F \uD83E\uDD18 \uD83E\uDD19 \uD83D\uDC48 \uD83D\uDC49 " +
            "\uD83D\uDC46 \uD83D\uDC47 \u261D\uFE0F \uD83E\uDEF5 \uD83D\uDC4D \uD83D\uDC4E \u270A " +
            "\uD83D\uDC4A \uD83E\uDD1B \uD83E\uDD1C \uD83D\uDC4F \uD83D\uDE4C \uD83E\uDEF6 \uD83D\uDC50 " +
            "\uD83E\uDD32 \uD83E\uDD1D \uD83D\uDE4F \u270D\uFE0F \uD83D\uDC85 \uD83E\uDD33 \uD83D\uDCAA " +
            "\uD83E\uDDBE \uD83E\uDDB5 \uD83E\uDDB6 \uD83D\uDC42 \uD83D\uDC43 \uD83E\uDDE0 \uD83E\uDEC0 " +
            "\uD83E\uDEC1 \uD83D\uDC40 \uD83D\uDC41\uFE0F \uD83D\uDC45 \uD83D\uDC44",
        "Corazones" to "\u2764\uFE0F \uD83E\uDE77 \uD83E\uDDE1 \uD83D\uDC9B " +
            "\uD83D\uDC9A \uD83D\uDC99 \uD83E\uDE75 \uD83D\uDC9C \uD83E\uDD0E \uD83D\uDDA4 \uD83E\uDE76 " +
            "\uD83E\uDD0D \uD83D\uDC94 \u2764\uFE0F\u200D\uD83D\uDD25 \u2764\uFE0F\u200D\uD83E\uDE79 " +
            "\u2763\uFE0F \uD83D\uDC95 \uD83D\uDC9E \uD83D\uDC93 \uD83D\uDC97 \uD83D\uDC96 \uD83D\uDC98 " +
            "\uD83D\uDC9D \uD83D\uDC9F \uD83D\uDC8C \uD83D\uDC8B \uD83D\uDCAF \uD83D\uDCA5 \uD83D\uDCAB " +
            "\uD83D\uDCA6 \uD83D\uDCA8 \u2728 \u2B50 \uD83C\uDF1F \uD83D\uDD25",
        "Animales" to "\uD83D\uDC36 \uD83D\uDC31 \uD83D\uDC2D \uD83D\uDC39 " +
            "\uD83D\uDC30 \uD83E\uDD8A \uD83D\uDC3B \uD83D\uDC3C \uD83D\uDC3B\u200D\u2744\uFE0F \uD83D\uDC28 " +
            "\uD83D\uDC2F \uD83E\uDD81 \uD83D\uDC2E \uD83D\uDC37 \uD83D\uDC3D \uD83D\uDC38 \uD83D\uDC35 " +
            "\uD83D\uDE48 \uD83D\uDE49 \uD83D\uDE4A \uD83D\uDC12 \uD83D\uDC14 \uD83D\uDC27 \uD83D\uDC26 " +
            "\uD83D\uDC24 \uD83E\uDD86 \uD83E\uDD85 \uD83E\uDD89 \uD83E\uDD87 \uD83D\uDC3A \uD83D\uDC17 " +
            "\uD83D\uDC34 \uD83E\uDD84 \uD83D\uDC1D \uD83E\uDEB1 \uD83D\uDC1B \uD83E\uDD8B \uD83D\uDC0C " +
            "\uD83D\uDC1E \uD83D\uDC1C \uD83E\uDEB0 \uD83E\uDEB2 \uD83E\uDEB3 \uD83D\uDD77\uFE0F " +
            "\uD83E\uDD82 \uD83D\uDC22 \uD83D\uDC0D \uD83E\uDD8E \uD83D\uDC19 \uD83E\uDD91 \uD83E\uDD90 " +
            "\uD83E\uDD80 \uD83D\uDC20 \uD83D\uDC1F \uD83D\uDC21 \uD83E\uDD88 \uD83D\uDC2C \uD83D\uDC33 " +
            "\uD83D\uDC0B \uD83E\uDDAD \uD83D\uDC0A \uD83D\uDC06 \uD83D\uDC05 \uD83D\uDC03 \uD83D\uDC02 " +
            "\uD83D\uDC04 \uD83E\uDDAC \uD83D\uDC18 \uD83E\uDD92 \uD83E\uDD98 \uD83E\uDDA5 " +
            "\uD83D\uDC13 \uD83E\uDD9C \uD83E\uDD9A \uD83E\uDDA2 \uD83E\uDDA9 " +
            "\uD83D\uDC07",
        "Comida" to "\uD83C\uDF4F \uD83C\uDF4E \uD83C\uDF50 \uD83C\uDF4A " +
            "\uD83C\uDF4B \uD83C\uDF4C \uD83C\uDF49 \uD83C\uDF47 \uD83C\uDF53 \uD83E\uDED0 \uD83C\uDF48 " +
            "\uD83C\uDF52 \uD83C\uDF51 \uD83E\uDD6D \uD83C\uDF4D \uD83E\uDD65 \uD83E\uDD5D " +
            "\uD83C\uDF45 \uD83C\uDF46 \uD83E\uDD51 \uD83E\uDD66 \uD83E\uDD6C \uD83E\uDD52 " +
            "\uD83C\uDF36\uFE0F \uD83E\uDED1 \uD83C\uDF3D \uD83E\uDD55 \uD83E\uDED2 \uD83E\uDDC4 " +
            "\uD83E\uDDC5 \uD83E\uDD54 \uD83C\uDF60 \uD83E\uDD50 \uD83E\uDD6F \uD83C\uDF5E " +
            "\uD83E\uDD56 \uD83E\uDD68 \uD83E\uDDC0 \uD83E\uDD5A \uD83C\uDF73 \uD83E\uDDC8 " +
            "\uD83E\uDD5E \uD83E\uDDC7 \uD83E\uDD53 \uD83E\uDD69 \uD83C\uDF57 " +
            "\uD83C\uDF56 \uD83C\uDF2D \uD83C\uDF54 \uD83C\uDF5F \uD83C\uDF55 " +
            "\uD83E\uDED4 \uD83C\uDF2E \uD83C\uDF2F \uD83E\uDD59 \uD83E\uDDC6 " +
            "\uD83C\uDF5D \uD83C\uDF5C \uD83C\uDF72 \uD83C\uDF5B \uD83C\uDF63 \uD83C\uDF71 " +
            "\uD83E\uDD5F \uD83C\uDF64 \uD83C\uDF59 \uD83C\uDF5A \uD83C\uDF58 " +
            "\uD83C\uDF65 \uD83E\uDD60 \uD83E\uDD6E \uD83C\uDF62 \uD83C\uDF61 \uD83C\uDF67 " +
            "\uD83C\uDF68 \uD83C\uDF66 \uD83E\uDD67 \uD83E\uDDC1 \uD83C\uDF70 " +
            "\uD83C\uDF82 \uD83C\uDF6E \uD83C\uDF6D \uD83C\uDF6C \uD83C\uDF6B \uD83C\uDF7F " +
            "\uD83C\uDF69 \uD83C\uDF6A \u2615 \uD83E\uDDC3 \uD83E\uDD64 \uD83E\uDDCB " +
            "\uD83C\uDF7A",
        "Objetos" to "\u26BD \uD83C\uDFC0 \uD83C\uDFC8 \u26BE \uD83E\uDD4E " +
            "\uD83C\uDFBE \uD83C\uDFD0 \uD83C\uDFC9 \uD83E\uDD4F \uD83C\uDFB1 " +
            "\uD83E\uDE80 \uD83C\uDFD3 \uD83C\uDFF8 \uD83E\uDD45 \u26F3 \uD83E\uDE81 " +
            "\uD83C\uDFF9 \uD83C\uDFA3 \uD83E\uDD3F \uD83E\uDD4A \uD83E\uDD4B \uD83C\uDFBD " +
            "\uD83D\uDEF9 \uD83D\uDEFC \uD83D\uDE97 \uD83D\uDE95 \uD83D\uDE99 \uD83D\uDE8C " +
            "\uD83D\uDE8E \uD83C\uDFCE\uFE0F \uD83D\uDE93 \uD83D\uDE91 \uD83D\uDE92 " +
            "\uD83D\uDE90 \uD83D\uDEFB \uD83D\uDE9A \uD83D\uDE9B \uD83D\uDE9C " +
            "\uD83C\uDFCD\uFE0F \uD83D\uDEF5 \uD83D\uDEB2 \uD83D\uDEF4 \u2708\uFE0F " +
            "\uD83D\uDE80 \uD83D\uDEF8 \uD83D\uDE81 \u26F5 \uD83D\uDEA4 \uD83D\uDEA2 \u231A " +
            "\uD83D\uDCF1 \uD83D\uDCBB \u2328\uFE0F \uD83D\uDDA5\uFE0F \uD83D\uDDA8\uFE0F " +
            "\uD83D\uDDB1\uFE0F \uD83D\uDCF7 \uD83D\uDCF9 \uD83C\uDFA5 \uD83D\uDCDE " +
            "\u260E\uFE0F \uD83D\uDCFA \uD83D\uDCFB \uD83C\uDF99\uFE0F \uD83C\uDFA7 " +
            "\uD83C\uDFB5 \uD83C\uDFB6 \uD83D\uDD14 \uD83D\uDD15 \uD83D\uDD0B " +
            "\uD83D\uDCA1 \uD83D\uDD26 \uD83D\uDD6F\uFE0F \uD83E\uDDEF \uD83D\uDCB0 " +
            "\uD83D\uDCB3 \uD83D\uDC8E \uD83D\uDD27 \uD83D\uDD28 \uD83E\uDE9B \uD83E\uDDF0 " +
            "\uD83D\uDD11 \uD83D\uDDDD\uFE0F \uD83C\uDF81",
        "Simbolos" to "\u2705 \u274C \u2753 \u2757 \u203C\uFE0F " +
            "\u2049\uFE0F \u2B55 \uD83D\uDEAB \u26D4 \u26A0\uFE0F \uD83D\uDD1E " +
            "\uD83D\uDCF5 \uD83D\uDD07 \uD83D\uDD0A \uD83D\uDD14 \uD83D\uDCA4 \u267B\uFE0F " +
            "\u2714\uFE0F \u2611\uFE0F \u2795 \u2796 \u2797 \u2716\uFE0F \u267E\uFE0F " +
            "\u2122\uFE0F \u00A9\uFE0F \u00AE\uFE0F \u3030\uFE0F \u27B0 \u27BF " +
            "\uD83D\uDD34 \uD83D\uDFE0 \uD83D\uDFE1 \uD83D\uDFE2 \uD83D\uDD35 \uD83D\uDFE3 " +
            "\uD83D\uDFE4 \u26AB \u26AA \uD83D\uDFE5 \uD83D\uDFE7 \uD83D\uDFE8 \uD83D\uDFE9 " +
            "\uD83D\uDFE6 \uD83D\uDFEA \u2B1B \u2B1C \u25B6\uFE0F \u23F8\uFE0F " +
            "\u23F9\uFE0F \u23FA\uFE0F \u23ED\uFE0F \u23EE\uFE0F \u23E9 \u23EA \uD83D\uDD3C " +
            "\uD83D\uDD3D \u27A1\uFE0F \u2B05\uFE0F \u2B06\uFE0F \u2B07\uFE0F " +
            "\u2197\uFE0F \u2198\uFE0F \u2199\uFE0F \u2196\uFE0F \u2194\uFE0F " +
            "\u2195\uFE0F \uD83D\uDD04 \uD83D\uDD03 \uD83D\uDD19 \uD83D\uDD1A \uD83D\uDD1B " +
            "\uD83D\uDD1C \uD83D\uDD1D"
    )

    fun render(
        body: String,
        localToken: String = "",
        localUri: String = "",
        messageId: String = ""
    ): String {
        // runCatching turns any exception thrown while parsing into null. A malformed body
        // therefore falls through to the plain-note branch instead of failing the whole render.
        val payload = runCatching { Json.obj(body) }.getOrNull()
        // Only bodies carrying the same protocol tag that payload writes are treated as
        // attachments. Ordinary text messages, or JSON with another tag, are shown unchanged as a
        // note.
        if (payload == null || text(payload, "Protocolo") != "nornelia-chat-1") return Ui.note(body)
        val remoteUrl = text(payload, "Url")
        val url = if (localUri.startsWith("content://")) localUri else remoteUrl
        // The displayed name falls back from Nombre to Texto and then to the fixed label "Archivo
        // adjunto", so it is never blank.
        val name = text(payload, "Nombre").ifBlank { text(payload, "Texto").ifBlank { "Archivo adjunto" } }
        // A nonblank localToken lets rendering continue even when the chosen URL has neither
        // scheme. For example, an empty Url with no token returns only a note, but with a token it
        // goes on to build the media and the button.
        if (!url.startsWith("https://") && !url.startsWith("content://") && localToken.isBlank()) {
            // Sin enlace utilizable ni token local solo se muestra el texto.
            return Ui.note(text(payload, "Texto").ifBlank { name })
        }
        // Tipo decides the inline element. "archivo" or any unknown value gives no media, only the
        // name, caption and button. Audio uses preload none, so nothing is fetched until it is
        // played. Video preloads only metadata, and image and video heights are capped at 320 and
        // 350 pixels.
        val media = when (text(payload, "Tipo")) {
            "imagen" -> "<img style='max-width:100%;max-height:320px;object-fit:contain' " +
                "src='${Ui.esc(url)}' alt='${Ui.esc(name)}'>"
            "audio" -> "<audio controls preload='none' src='${Ui.esc(url)}'></audio>"
            "video" -> "<video controls preload='metadata' style='max-width:100%;max-height:350px' " +
                "src='${Ui.esc(url)}'></video>"
            else -> ""
        }
        // The caption is added only when it differs from the name. When the name itself fell back
        // to Texto, the same words are not shown twice.
        val text = text(payload, "Texto")
        // Output order is media, name, optional caption, then the button. The button always
        // receives the remote URL, never the local one, together with the name, MIME type, local
        // token and message id, so the open action can choose between the local and remote copy.
        return media + Ui.note(name) +
            (if (text.isNotBlank() && text != name) Ui.note(text) else "") +
            Ui.button(
                "Abrir / descargar",
                "chatArchivoAbrir",
                mapOf(
                    "url" to remoteUrl,
                    "name" to name,
                    "mime" to text(payload, "Mime"),
                    "localToken" to localToken,
                    "messageId" to messageId
                ),
                true
            )
    }

    /**
     * Serializes an uploaded file's description into the attachment JSON that render reads. The
     * lowercase input keys url, nombre, mime, tamano and duracion become the capitalized keys Url,
     * Nombre, Mime, Tamano and Duracion, and the caption goes into Texto. render never reads
     * Tamano and Duracion.
     */
    fun payload(file: Map<String, Any>, text: String = ""): String {
        require(text(file, "url").startsWith("https://")) {
            "El servidor no devolvió un enlace seguro del archivo"
        }
        val mime = text(file, "mime")
        // The MIME prefix picks one of the type words render switches on. For example, "image/png"
        // gives imagen, "video/mp4" gives video, and "application/pdf" or an empty MIME gives
        // archivo, which render shows without an inline element.
        val type = when {
            mime.startsWith("image/") -> "imagen"
            mime.startsWith("audio/") -> "audio"
            mime.startsWith("video/") -> "video"
            else -> "archivo"
        }
        // The protocol tag written here must stay identical to the one render compares against, or
        // new messages will show up as raw JSON notes.
        return Json.stringify(mapOf(
            "Protocolo" to "nornelia-chat-1",
            "Tipo" to type,
            "Texto" to text,
            "Url" to text(file, "url"),
            "Nombre" to text(file, "nombre"),
            "Mime" to mime,
            "Tamano" to long(file, "tamano"),
            "Duracion" to int(file, "duracion")
        ))
    }
}
