/*
 * Renders a CFDI XML document as HTML through Ui: factura parses the XML, checks that the root is
 * Comprobante, and assembles the header, issuer, recipient, concept table, total, an attribute
 * dump of the nodes, optional logo and QR images, and a SAT verification link. sat reads the stamp
 * UUID, the RFCs, the total and the tail of the seal into a query string percent-encoded by
 * encodeUrl. attributes and subtree recurse over nodes for the detail section.
 */
package mx.com.nornelia.shared

object Documentos {
    fun encodeUrl(value: String): String =
        value.encodeToByteArray().joinToString("") { byte ->
            val unsigned = byte.toInt() and 0xFF
            val character = unsigned.toChar()
            if (character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' || character in "-_.~") {
                character.toString()
            } else {
                "%${unsigned.toString(16).uppercase().padStart(2, '0')}"
            }
        }

    fun sat(root: XmlNode): String {
        val timbre = root.descendants("TimbreFiscalDigital").firstOrNull() ?: error("El XML no tiene timbre fiscal")
        val total = text(root.attrs, "Total")
        require(total.matches(Regex("[0-9]+(\\.[0-9]+)?")))
        val parts = total.split('.')
        // Pads the total to ten integer digits and exactly six decimals; e.g. 123.4 becomes
        // 0000000123.400000.
        val formattedTotal = "${parts[0].padStart(10, '0')}.${(parts.getOrElse(1) { "" }).padEnd(6, '0').take(6)}"
        // The fe parameter is the last eight characters of the Sello attribute; a missing Emisor
        // or Receptor yields an empty value.
        val values = listOf(
            "id" to text(timbre.attrs, "UUID"),
            "re" to (root.child("Emisor")?.let { text(it.attrs, "Rfc") }.orEmpty()),
            "rr" to (root.child("Receptor")?.let { text(it.attrs, "Rfc") }.orEmpty()),
            "tt" to formattedTotal,
            "fe" to text(root.attrs, "Sello").takeLast(8)
        )
        return "https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?" +
            values.joinToString("&") { "${it.first}=${encodeUrl(it.second)}" }
    }

    /**
     * Omits xmlns declarations and schemaLocation attributes and lists the rest as Dato/Valor
     * rows.
     */
    private fun attributes(node: XmlNode): String {
        return Ui.table(
            node.attrs.filterKeys { !it.startsWith("xmlns") && !it.contains("schemaLocation") }
                .map { mapOf("campo" to it.key, "valor" to it.value) },
            listOf("campo" to "Dato", "valor" to "Valor")
        )
    }

    /**
     * Recurses depth-first: each node's title, attributes and non-blank text come before its
     * children.
     */
    private fun subtree(node: XmlNode): String =
        Ui.title(node.localName) + attributes(node) +
            (if (node.text.isBlank()) "" else Ui.note(node.text)) +
            node.children.joinToString("") { subtree(it) }

    fun factura(xml: String, qr: String = "", logo: String = "", ticket: Boolean = false): String {
        val root = Xml.parse(xml)
        require(root.localName.equals("Comprobante", true)) { "El archivo no es un CFDI" }
        val emisor = root.child("Emisor")
        val receptor = root.child("Receptor")
        val conceptos = root.child("Conceptos")?.children.orEmpty()
        val logoTag = if (logo.isEmpty()) "" else "<img class='logo' src='${Ui.esc(logo)}'>"
        val header = Ui.title(text(root.attrs, "Version") + text(root.attrs, "Serie") + " " + text(root.attrs, "Folio")) +
            Ui.note("Fecha: ${text(root.attrs, "Fecha")}\nTipo: ${text(root.attrs, "TipoDeComprobante")} · Moneda: ${text(root.attrs, "Moneda")}")
        val issuer = emisor?.let { Ui.title("Emisor") + attributes(it) }.orEmpty()
        val recipient = receptor?.let { Ui.title("Receptor") + attributes(it) }.orEmpty()
        val concepts = Ui.title("Conceptos") + Ui.table(
            conceptos.map { it.attrs },
            listOf("Cantidad" to "Cantidad", "ClaveUnidad" to "Unidad SAT", "NoIdentificacion" to "Código",
                "Descripcion" to "Descripción", "ValorUnitario" to "Precio", "Importe" to "Importe")
        )
        val total = Ui.title("Total: ${text(root.attrs, "Total")} ${text(root.attrs, "Moneda")}")
        // Each concept gets its own numbered detail section, and the remaining root children skip
        // Emisor, Receptor and Conceptos, which already appear above.
        val detail = Ui.title("Datos del comprobante") + attributes(root) +
            conceptos.mapIndexed { index, concept -> Ui.title("Detalle del concepto ${index + 1}") + attributes(concept) + concept.children.joinToString("") { subtree(it) } }.joinToString("") +
            root.children.filterNot { it.localName in listOf("Emisor", "Receptor", "Conceptos") }.joinToString("") { subtree(it) }
        val qrTag = if (qr.isEmpty()) "" else "<img class='qr' src='${Ui.esc(qr)}'>"
        // Any failure in sat, such as a missing stamp or a total that is not plain digits, drops
        // the link instead of failing the whole document.
        val satLink = runCatching { "<p><a href='${Ui.esc(sat(root))}'>Verificar comprobante en el SAT</a></p>" }.getOrDefault("")
        val note = Ui.note("Este documento es una representación impresa de un CFDI.")
        return Ui.document("CFDI", logoTag + header + issuer + recipient + concepts + total + detail + qrTag + satLink + note, ticket)
    }
}
