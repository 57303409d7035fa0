/*
 * Keeps the product screens' state between requests (search, open record, catalog picker, stock
 * form, image chooser) and draws those screens from it. `event` changes the state and returns the
 * next screen or null; `pagina` reads the state and uses up the notice once. Records come from
 * GestionProductos and Repositorio, stock from Stock, and scanning, image picking and image
 * fetching go through platform calls whose results come back as later actions. Every action
 * requires a logged-in employee.
 */
package mx.com.nornelia.shared

/**
 * Gestión de productos: búsqueda, ficha con existencias por sucursal, alta y edición con clave que autoriza,
 * imagen (galería, cámara o búsqueda web) e inventario (regenerar D1, auditar, ajustar). Devuelve la pantalla
 * a la que se va, o nulo para quedarse en la actual.
 */
class ControladorProductos(private val repo: Repositorio, private val productos: GestionProductos, private val stock: Stock, private val platform: Plataforma) {
    /**
     * Read through the repository on each use, not kept.
     */
    private val db get() = repo.db
    /**
     * Text shown in the search box.
     */
    private var busqueda = ""
    /**
     * Null shows no list. An empty list shows "Sin coincidencias".
     */
    private var sugerencias: List<Map<String, Any?>>? = null
    /**
     * The record shown or being edited. Form fields are merged into it across actions.
     */
    private var producto: Map<String, Any?> = emptyMap()
    /**
     * Code proposed on the new-product code screen.
     */
    private var sugerido = ""
    /**
     * Key of the open catalog picker. While it is set, the picker replaces the stock form and the
     * record.
     */
    private var catalogo = ""
    /**
     * Parameters of a pending audit or adjustment. Null hides that form.
     */
    private var inventario: Map<String, Any?>? = null
    /**
     * Code and name of the product whose image is being chosen.
     */
    private var imagen: Map<String, Any?> = emptyMap()
    /**
     * Image URI shown in the chooser, starting with the saved photo.
     */
    private var preview = ""
    /**
     * Chosen image data waiting to be saved. It stays blank until `elegirImagen` accepts one.
     */
    private var nueva = ""
    /**
     * The query and rows of the last image search.
     */
    private var busquedaImagen = ""
    private var resultados: List<Map<String, Any?>> = emptyList()
    /**
     * Message for the next page only; `pagina` clears it after use.
     */
    private var aviso = ""

    /**
     * Unlike Controlador's helper, this one parses the reply into a map.
     */
    private fun call(op: String, p: Map<String, Any?>) = Json.obj(platform.call(op, Json.stringify(p)))

    fun event(a: String, p: Map<String, Any?>): String? {
        // This check comes before the notice is reset, so a missing employee keeps the previous
        // message state.
        requireNotNull(repo.empleado) { "Inicia sesión" }
        aviso = ""
        when (a) {
            "productoBuscar" -> {
                // A code from a result button or the scanner opens that product directly and
                // switches to the product screen.
                if (p.text("codigo").isNotBlank()) { busqueda = p.text("codigo"); abrir(p.text("codigo")); return "productos" }
                busqueda = p.text("buscar").trim()
                // When `confirmar` resolves the typed text to a code, that product opens.
                // Otherwise the matches become the suggestion list.
                productos.confirmar(busqueda)?.let { abrir(it); return null }
                sugerencias = productos.buscar(busqueda)
            }
            "escanear" -> call("scan", mapOf("purpose" to "producto"))
            "productoNuevo" -> { sugerido = ""; return "productoCodigo" }
            "productoCodigoSugerido" -> sugerido = repo.codigoLibre()
            "productoNuevoEscanear" -> call("scan", mapOf("purpose" to "productoNuevo"))
            "productoNuevoAceptar" -> {
                sugerido = p.text("codigo")
                // A new blank record replaces the open one, and the suggestions, picker and stock
                // form are closed.
                producto = productos.nuevo(sugerido); sugerencias = null; catalogo = ""; inventario = null
                return "productos"
            }
            "productoGuardar" -> {
                // The form fields are merged except `clave`, so the authorising key never stays in
                // `producto`.
                producto = producto + (p - "clave")
                // The code returned by `guardar` is reopened, reloading the record as stored.
                abrir(productos.guardar(producto, p.text("clave"))); aviso = "Producto guardado."
            }
            "productoActualizar" -> abrir(p.text("codigo"))
            in catalogos.keys -> {
                // With `elegido`, the code and description are stored and the picker closes.
                // Without it, the fields typed so far are kept and the picker opens. Example:
                // `catalogoLinea` with elegido "A" sets `linea`=A and `nombre_linea` to its
                // description.
                val (campo, nombre) = catalogos.getValue(a)
                if (p.containsKey("elegido")) { producto = producto + mapOf(campo to p.text("elegido"), nombre to p.text("descripcion")); catalogo = "" }
                else { producto = producto + (p - "clave"); catalogo = a }
            }
            "foto" -> {
                val codigo = p.text("codigo")
                // The name comes from the open record when its code matches, otherwise from the
                // repository.
                imagen = mapOf("codigo" to codigo, "nombre" to (if (producto.text("codigo") == codigo) producto else repo.producto(codigo)).text("nombre"))
                // Each visit starts from the saved photo with no pending image or search.
                preview = repo.foto(codigo); nueva = ""; busquedaImagen = ""; resultados = emptyList()
                return "productoImagen"
            }
            "productoImagenNativa" -> call("imagePick", mapOf("source" to p.text("source")))
            "imagenElegida" -> elegirImagen(p.text("foto"))
            "productoImagenGoogle" -> buscarImagenes(imagen.text("nombre"))
            "productoImagenBuscar" -> buscarImagenes(p.text("buscar").trim())
            "productoImagenSeleccionar" -> {
                // A missing index reads as -1, which `getOrNull` turns into the error.
                val r = resultados.getOrNull(p.int("indice", -1)) ?: error("Elige una imagen de la lista")
                // A fetched image goes through the same check as one picked on the phone.
                elegirImagen(call("imageFetch", mapOf("url" to r.text("link"))).text("foto"))
            }
            "productoImagenGuardar" -> {
                // Saving needs an image that passed `elegirImagen`.
                require(nueva.isNotBlank()) { "Elige una imagen primero" }
                val codigo = imagen.text("codigo")
                // The update runs first. Only when it changes 0 rows does the insert run, and it
                // takes the code and image in the opposite order.
                if (db.execute(OrigenSql["ProductoInfoCard_xaml_12"], nueva, codigo).int("filas") == 0) db.execute(OrigenSql["ProductoInfoCard_xaml_13"], codigo, nueva)
                aviso = "Imagen guardada."; return "productos"
            }
            "productoImagenCancelar" -> return "productos"
            "productoStockRegenerar" -> { stock.regenerar(); inventario = null; aviso = "Inventario regenerado." }
            "productoStockAuditar", "productoStockAjustar" -> {
                // Without `clave` only the row's data is kept and the form is shown. That form
                // posts the same action again, now with the key.
                if (!p.containsKey("clave")) { inventario = p + ("accion" to a); return null }
                val codigo = p.text("codigo")
                if (a == "productoStockAuditar") { stock.auditar(codigo, p.text("clave")); aviso = "Auditoría de inventario registrada." }
                else { stock.ajustar(codigo, p.text("encontrado"), p.text("esperado"), p.text("clave"), p.int("empresa"), p.int("bodega")); aviso = "Inventario ajustado en ${p.text("nombre_bodega")}." }
                // Reopening reloads the record, so the branch table shows the new stock.
                abrir(codigo)
            }
        }
        return null
    }

    private fun abrir(codigo: String) {
        // The record, including its stock, is read for the terminal's company and bodega.
        producto = productos.obtener(codigo, repo.terminal.empresa, repo.terminal.bodega)
        // Opening a product closes the suggestions, picker and stock form.
        sugerencias = null; catalogo = ""; inventario = null
    }

    /** Lo que no es una imagen no llega a la vista previa ni a la base. */
    private fun elegirImagen(foto: String) {
        val uri = Imagenes.uri(foto)
        // `Imagenes.uri` gives blank for data it does not accept, so the data is rejected before
        // `nueva` or `preview` changes.
        require(uri.isNotBlank()) { "La imagen elegida no es válida" }
        nueva = foto; preview = uri
    }

    private fun buscarImagenes(q: String) {
        // Results are cleared first, so a failed fetch leaves an empty list.
        busquedaImagen = q; resultados = emptyList()
        // The search reply arrives through `imageFetch` as Base64 in `foto`. Decoded, it is JSON
        // whose `items` become the result rows.
        val r = Json.obj(Base64Codec.decode(call("imageFetch", mapOf("url" to ProductoImagenUi.url(q))).text("foto")).decodeToString())
        resultados = r["items"].rows()
        // An empty result shows the query in the notice.
        if (resultados.isEmpty()) aviso = "Sin imágenes para «$q»."
    }

    fun pagina(pantalla: String): String {
        // The notice is shown on this page only and then cleared.
        val nota = if (aviso.isBlank()) "" else Ui.card(Ui.note(aviso))
        aviso = ""
        // Any screen other than the code and image screens draws the search box plus either the
        // picker or the stock form and record.
        return when (pantalla) {
            "productoCodigo" -> ProductoFichaUi.pagina("Producto nuevo", "Código", nota + ProductoFichaUi.codigoNuevo(sugerido))
            "productoImagen" -> ProductoFichaUi.pagina("Imagen del producto", imagen.text("nombre"), nota +
                ProductoImagenUi.render(imagen.text("codigo"), imagen.text("nombre"), preview, busquedaImagen, resultados, busquedaImagen.isNotEmpty() || resultados.isNotEmpty()))
            else -> ProductoFichaUi.pagina("Productos", "${repo.empleado?.nombre} · Bodega ${repo.terminal.bodega}", nota + buscador() + (if (catalogo.isNotEmpty()) eleccion() else ajuste() + ficha()))
        }
    }

    private fun buscador(): String {
        // With no suggestions the search box is drawn unchanged.
        val s = sugerencias ?: return ProductoFichaUi.buscador(busqueda)
        // Result buttons and the count go into the search box HTML by replacing its list and
        // live-region opening tags.
        return ProductoFichaUi.buscador(busqueda)
            .replace("aria-label='Productos encontrados'>", "aria-label='Productos encontrados'>" + s.joinToString("") { Ui.button("${it.text("codigo")} · ${it.text("nombre")}", "productoBuscar", mapOf("codigo" to it.text("codigo")), true) })
            .replace("aria-live='polite'>", "aria-live='polite'>" + if (s.isEmpty()) "Sin coincidencias para «${Ui.esc(busqueda)}»." else "${s.size} productos")
    }

    private fun ficha(): String {
        val codigo = producto.text("codigo")
        // A record marked "nuevo" or without a code has no stock or photo to show yet.
        val existente = codigo.isNotBlank() && !producto.bool("nuevo")
        // A failing stock query shows its message inside the record instead of failing the whole
        // page.
        val (filas, error) = if (!existente) emptyList<Map<String, Any?>>() to "" else
            runCatching { stock.sucursalesProducto(codigo) to "" }.getOrElse { emptyList<Map<String, Any?>>() to (it.message ?: it.toString()) }
        return ProductoFichaUi.ficha(producto, if (existente) repo.foto(codigo) else "", filas, error, repo.terminal.empresa, repo.terminal.bodega)
    }

    /** Captura de la existencia contada (ajuste) o sólo de la clave (auditoría) para la fila de la ficha. */
    private fun ajuste(): String {
        // With no pending row there is no form.
        val r = inventario ?: return ""
        // Auditing asks only for the key; adjusting also asks for the counted quantity.
        val ajustar = r.text("accion") == "productoStockAjustar"
        // The row's data travels in hidden fields so the second post has everything `event` reads.
        val datos = listOf("codigo", "empresa", "bodega", "esperado", "nombre_empresa", "nombre_bodega").joinToString("") { Ui.hidden(it, r.text(it)) }
        return Ui.card(Ui.title(if (ajustar) "Ajustar existencia" else "Auditar existencia") + Ui.note("${r.text("nombre_empresa")} · ${r.text("nombre_bodega")}\nExistencia en la ficha: ${r.text("esperado")}") +
            Ui.form(r.text("accion"), datos + (if (ajustar) Ui.input("encontrado", "Existencia contada", "", "number", true) else "") + Ui.input("clave", "Clave que autoriza (vacía: la tuya)", "", "password"), if (ajustar) "Ajustar" else "Auditar") +
            Ui.button("Cancelar", "productoActualizar", mapOf("codigo" to r.text("codigo")), true))
    }

    /** Lista del catálogo, filtrada por lo escrito en la clave; el último botón deja el valor que había. */
    private fun eleccion(): String {
        // Each catalog entry is a four-item list read by position: field, description field, query
        // key, title.
        val (campo, nombre, sql, titulo) = catalogos.getValue(catalogo)
        // The filter is what the user typed into the field itself.
        val filtro = producto.text(campo).trim().lowercase()
        val lista = db.catalogQuery(OrigenSql[sql])
        // Matching is case-insensitive on key or description. No match shows the whole list,
        // capped at 100 rows. Example: "tor" keeps rows with "tor" in either column.
        val filas = lista.filter { filtro.isEmpty() || filtro in it.text("clave").lowercase() || filtro in it.text("descripcion").lowercase() }.ifEmpty { lista }.take(100)
        // Cancel re-sends the field's current value and description, so the picker closes without
        // a change.
        return Ui.card(Ui.title(titulo) + filas.joinToString("") { Ui.button("${it.text("clave")} · ${it.text("descripcion")}", catalogo, mapOf("elegido" to it.text("clave"), "descripcion" to it.text("descripcion")), true) } +
            Ui.button("Cancelar", catalogo, mapOf("elegido" to producto.text(campo), "descripcion" to producto.text(nombre))))
    }

    /**
     * Controlador dispatches by these sets, so every action and screen handled here must be
     * listed.
     */
    companion object {
        /** Selector → campo de la ficha, campo con su descripción, consulta del catálogo y título. */
        private val catalogos = mapOf(
            "catalogoLinea" to listOf("linea", "nombre_linea", "ClaveConceptoMovilControl_xaml_6", "Línea"),
            "catalogoModelo" to listOf("modelo", "nombre_modelo", "ClaveConceptoMovilControl_xaml_7", "Modelo"),
            "catalogoUnidad" to listOf("clavedeunidadsat", "nombre_unidadsat", "ClaveConceptoMovilControl_xaml_5", "Unidad SAT"),
            "catalogoSat" to listOf("claveproductosat", "nombre_clavesat", "ClaveConceptoMovilControl_xaml_4", "Clave SAT"),
        )
        /**
         * Screens drawn by `pagina`; "productos" is also its default branch.
         */
        val pantallas = setOf("productos", "productoCodigo", "productoImagen")
        /**
         * The catalog selector keys are added so their actions reach `event` too.
         */
        val acciones = setOf("productoBuscar", "escanear", "productoNuevo", "productoCodigoSugerido", "productoNuevoEscanear", "productoNuevoAceptar", "productoGuardar",
            "productoActualizar", "foto", "productoImagenNativa", "imagenElegida", "productoImagenGoogle", "productoImagenBuscar", "productoImagenSeleccionar",
            "productoImagenGuardar", "productoImagenCancelar", "productoStockRegenerar", "productoStockAuditar", "productoStockAjustar") + catalogos.keys
    }
}
