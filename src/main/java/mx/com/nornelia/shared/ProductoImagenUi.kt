/*
 * Renders the product image chooser: a preview, buttons to search Google images, pick from the
 * gallery or take a photo, optional search results, and cancel and save. url builds the Google
 * Custom Search image request. render shows result maps with "link", "title" and "image" entries
 * passed in as resultados. css styles the classes used in this markup.
 */
package mx.com.nornelia.shared

object ProductoImagenUi {
    private const val apiKey = ""
    private const val cx = ""

    const val css = """.image-product{background:white;padding:14px;border-radius:16px}.image-preview,.image-empty{width:100%;height:260px;object-fit:contain;background:#f4f6f8;border-radius:12px}.image-empty{display:flex;align-items:center;justify-content:center}.image-buttons{display:grid;gap:8px;margin:12px 0}.image-buttons button{margin:0;background:#00983a}.image-buttons button:nth-child(2){background:#263238}.image-buttons button:nth-child(3){background:#95c11f;color:#111}.image-footer{display:grid;grid-template-columns:1fr 1fr;gap:12px}.google-images{display:grid;grid-template-columns:1fr 1fr;gap:10px;margin:12px 0}.google-images button{margin:0;padding:6px;background:#f4f6f8;color:#111;min-width:0}.google-images img{width:100%;height:140px;object-fit:contain}.google-images span{display:block;overflow:hidden;white-space:nowrap;text-overflow:ellipsis;font-size:11px}"""

    /**
     * Asks for at most six image results with SafeSearch active. Only the query is URL-encoded.
     */
    fun url(query: String): String =
        "https://www.googleapis.com/customsearch/v1?key=$apiKey&cx=$cx&searchType=image&safe=active&num=6&q=${Documentos.encodeUrl(query)}"

    /**
     * A blank preview shows a placeholder. When buscando is false, neither the search form nor any
     * results are rendered.
     */
    fun render(codigo: String, nombre: String, preview: String, busqueda: String, resultados: List<Map<String, Any?>>, buscando: Boolean): String {
        val foto = if (preview.isBlank()) "<div class='image-empty'>Sin imagen seleccionada</div>" else "<img class='image-preview' src='${Ui.esc(preview)}' alt='Vista previa'>"
        // The search box falls back to the product name when the query is blank. Each result
        // button sends only its list position as {"indice": i}, so selection depends on the list
        // order staying the same. Thumbnails come from image.thumbnailLink, falling back to the
        // full link.
        val lista = if (!buscando) "" else Ui.form("productoImagenBuscar", Ui.input("buscar","Buscar imágenes",busqueda.ifBlank{nombre}),"Buscar") +
            resultados.mapIndexed { i,r -> val json=Ui.esc(Json.stringify(mapOf("indice" to i))); val img:Map<String,Any?> = r["image"] as? Map<String,Any?> ?: emptyMap(); """<button type='button' data-action='productoImagenSeleccionar' data-json='$json'><img src='${Ui.esc(text(img,"thumbnailLink").ifBlank{text(r,"link")})}' alt='${Ui.esc(text(r,"title"))}'><span>${Ui.esc(text(r,"title"))}</span></button>"""
            }.joinToString("",prefix="<div class='google-images'>",postfix="</div>")
        return """<section class='image-product'><p><b>Código: ${Ui.esc(codigo)}</b></p>$foto""" +
            """<div class='image-buttons'>${Ui.button("🌐 Buscar en Google","productoImagenGoogle")}${Ui.button("📂 Elegir de galería","productoImagenNativa",mapOf("source" to "gallery"))}${Ui.button("📷 Tomar foto","productoImagenNativa",mapOf("source" to "camera"))}</div>$lista""" +
            """<div class='image-footer'>${Ui.button("Cancelar","productoImagenCancelar",secondary=true)}${Ui.button("Guardar","productoImagenGuardar")}</div></section>"""
    }
}
