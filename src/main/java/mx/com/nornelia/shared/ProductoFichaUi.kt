/*
 * Builds the HTML for the product screens as strings: a page wrapper with a back button, a search
 * form, the product sheet, and a dialog for a new product code. Buttons and forms carry
 * data-action names such as productoGuardar or productoStockAjustar, and text values pass through
 * Ui.esc. ficha reads the product map to decide what is locked. An empty map or one flagged
 * "nuevo" hides the stock section and disables update and photo. A blank code disables the editor
 * fieldset and the save button. campo renders each editable field.
 */
package mx.com.nornelia.shared

object ProductoFichaUi {
    private fun e(v: Any?) = Ui.esc(v)
    /**
     * Adjusts Ui.page output by plain string replacement, so it depends on that output containing
     * the literal "<body>" and "<header><h1>". Where a literal is absent, that replace leaves the
     * page unchanged.
     */
    fun pagina(title: String, subtitle: String, content: String) = Ui.page(title, subtitle, content)
        .replace("<body>", "<body class='product-page'>")
        .replace("<header><h1>", "<header>${Ui.button("←", "atras", secondary = true)}<h1>")
    /**
     * The typed value is escaped into the input. The suggestions listbox and the polite
     * live-region status paragraph are emitted empty. The scan and clear buttons sit inside the
     * same search row.
     */
    fun buscador(valor: String = ""): String =
        """<form class='product-search' data-action='productoBuscar'><div class='search-row'><span class='search-icon' aria-hidden='true'>🔎</span><label class='sr-only' for='buscar-producto'>Buscar producto</label><input id='buscar-producto' name='buscar' value='${e(valor)}' placeholder='Producto...' autocomplete='off' data-product-search><button type='submit' aria-label='Buscar producto'>✔</button>${Ui.button("📷", "escanear", secondary = true)}<button type='button' data-search-clear aria-label='Limpiar búsqueda'>🧹</button></div>""" +
        """<div id='product-suggestions' class='product-suggestions' role='listbox' aria-label='Productos encontrados'></div>""" +
        """<p class='search-status' aria-live='polite'></p></form>"""
    /**
     * Assembles the sheet in a fixed order: toolbar, photo, company and warehouse, code, and then
     * the editor form. Inside the form come the stock block, pricing fields, catalogue pickers and
     * the save controls.
     */
    fun ficha(producto: Map<String, Any?>, foto: String, stock: List<Map<String, Any?>>, stockError: String, empresa: Int, bodega: Int): String {
        // A product counts as existing only when the map is non-empty and "nuevo" is false. Only
        // such products get update, photo change and the stock table.
        val editable = producto.isNotEmpty() && !bool(producto, "nuevo")
        // A blank code locks every field in the fieldset and the save button. The password field
        // is placed after the fieldset, so it stays enabled.
        val codigoVacio = text(producto, "codigo").isBlank()
        // The total is computed only for an existing product with an empty stockError, and is an
        // empty string otherwise. Each row's "stock" text is parsed with GestionProductos.decimal
        // and summed from Decimal.ZERO, then sql() is applied and trailing zeros are trimmed. If
        // sql() gave "12.500", the sheet would show "12.5".
        val total = if (stockError.isEmpty() && editable) stock.fold(Decimal.ZERO) { acc, r -> acc + GestionProductos.decimal(text(r, "stock")) }.sql().trimEnd('0') else ""
        // Company and warehouse labels fall back to the numeric ids when the names are blank.
        // Hidden fields send codigo, codigoOriginal, nuevo, moneda (default 1) and monedacvl with
        // the save. Each stock row passes codigo, empresa, bodega, the displayed stock as
        // "esperado" and both names to its Ajustar and Auditar actions. A non-blank stockError
        // appears as a note under the table.
        return """<section class='product-card'><div class='product-toolbar'>${Ui.button("🆕 Nuevo producto","productoNuevo")}${if(editable) Ui.button("🔄 Actualizar producto","productoActualizar",mapOf("codigo" to text(producto,"codigo")),true) else "<button disabled data-locked>🔄 Actualizar producto</button>"}</div>""" +
        """<div class='product-photo'>${if(foto.isBlank()) "<div class='no-photo'>Sin foto</div>" else "<img src='${e(foto)}' alt='Foto del producto'>"}${if(editable) Ui.button("🖼️ Cambiar imagen","foto",mapOf("codigo" to text(producto,"codigo")),true) else "<button disabled data-locked>🖼️ Cambiar imagen</button>"}</div>""" +
        """<div class='product-pair context-pair'><div><small>Empresa</small><strong>${e(text(producto,"nombre_empresa").ifBlank{empresa.toString()})}</strong></div><div><small>Bodega</small><strong>${e(text(producto,"nombre_bodega").ifBlank{bodega.toString()})}</strong></div></div>""" +
        """<div class='product-code'><small>Código</small><strong>${e(text(producto,"codigo").ifBlank{""})}</strong></div>""" +
        """<form data-action='productoGuardar' class='product-editor'>${Ui.hidden("codigo",text(producto,"codigo"))}${Ui.hidden("codigoOriginal",text(producto,"codigoOriginal"))}${Ui.hidden("nuevo",bool(producto,"nuevo"))}${Ui.hidden("moneda",int(producto,"moneda",1))}${Ui.hidden("monedacvl",text(producto,"monedacvl").ifBlank{""})}<fieldset ${if(codigoVacio) "disabled data-locked" else ""}>""" +
        """${campo(producto,"codigo_proveedor","Código proveedor")}${campo(producto,"nombre","Descripción").replace("<input ","<input maxlength='255' ")}""" +
        """<div class='product-pair'>${campo(producto,"kgmpza","Unidad")}<div class='stock-total'><small>Stock actual total</small><strong>${e(total)}</strong></div></div>""" +
        (if(editable) Ui.button("✂️ Regenerar inventario","productoStockRegenerar",mapOf("codigo" to text(producto,"codigo")),true)+"""<div class='product-stock grid'><table><thead><tr><th>Empresa</th><th>Bodega</th><th>Stock</th><th>Acción</th></tr></thead><tbody>${stock.joinToString("") {r->val p=mapOf("codigo" to text(producto,"codigo"),"empresa" to int(r,"empresa"),"bodega" to int(r,"bodega"),"esperado" to text(r,"stock"),"nombre_empresa" to text(r,"nombre_empresa"),"nombre_bodega" to text(r,"nombre")); "<tr><td>${e(text(r,"nombre_empresa"))}</td><td>${e(text(r,"nombre"))}</td><td class='stock-number'>${e(GestionProductos.decimal(text(r,"stock")).sql().trimEnd('0'))}</td><td class='stock-actions'>${Ui.button("Ajustar","productoStockAjustar",p,true)}${Ui.button("Auditar","productoStockAuditar",p,true)}</td></tr>"}}</tbody></table></div>"""+(if(stockError.isBlank()) "" else Ui.note(stockError)) else "") +
        """${EcoSwitchMovilUi.render("productofraccionario","Venta por fracción","Apagado = piezas / Encendido = fracciones","Úsalo para kilos, litros, metros o productos fraccionarios",bool(producto,"productofraccionario"))}${campo(producto,"preciocto","Costo sin impuestos",decimal=true)}<div class='product-pair'>${campo(producto,"tiva","IVA",decimal=true)}${campo(producto,"ieps","IEPS",decimal=true)}</div>${campo(producto,"preciocostoreal","Costo final",decimal=true)}<div class='product-pair'>${campo(producto,"gananciaPct","% Ganancia",decimal=true)}${campo(producto,"gananciaDinero","Ganancia $",decimal=true)}</div>${campo(producto,"precio","Precio final - lista ${int(producto,"lista")}",decimal=true)}""" +
        """${campo(producto,"linea","Línea",picker="catalogoLinea",picked="nombre_linea")}${campo(producto,"modelo","Modelo",picker="catalogoModelo",picked="nombre_modelo")}${campo(producto,"clavedeunidadsat","Unidad SAT",picker="catalogoUnidad",picked="nombre_unidadsat")}${campo(producto,"claveproductosat","Clave SAT",picker="catalogoSat",picked="nombre_clavesat")}""" +
        """</fieldset>${Ui.input("clave","Clave que autoriza","","password")}<button type='submit' class='product-save' ${if(codigoVacio) "disabled data-locked" else ""}>${if(bool(producto,"nuevo")) "💾 Guardar producto nuevo" else "💾 Guardar cambios"}</button></form></section>"""
    }
    // Renders a catalogue picker, a decimal field (amounts formatted, tax rates raw) or a plain text field.
    private fun campo(map: Map<String, Any?>, key: String, label: String, type: String = "text", value: Any? = text(map, key), decimal: Boolean = false, picker: String? = null, picked: String? = null): String =
        if (picker != null) "<section class='concept-picker'><label>${e(label)}</label><div>${campo(map,key,"Clave")}${Ui.submit("Elegir", picker)}</div><p>${e(text(map, picked ?: key))}</p></section>"
        else if (decimal) Ui.input(key, label, if (key in listOf("tiva", "ieps")) text(map, key) else GestionProductos.importe(text(map, key)), type = "text").replace("<input ", "<input inputmode='decimal' data-product-number='$key' ")
        else Ui.input(key, label, value, type = type)

    /**
     * The code input is prefilled with sugerido and submits to productoNuevoAceptar. The
     * system-code and scan buttons are extra submits inside the same form. Cancel navigates to the
     * "productos" screen instead.
     */
    fun codigoNuevo(sugerido: String) =
        Ui.card(Ui.title("Código del producto nuevo") + Ui.form("productoNuevoAceptar","""${Ui.input("codigo","Captura o escanea un código",sugerido)}${Ui.submit("⚙ Código del sistema","productoCodigoSugerido")}${Ui.submit("📷 Escanear","productoNuevoEscanear")}""","Aceptar código")
            + Ui.button("Cancelar","ir",mapOf("pantalla" to "productos"),secondary = true))
}
