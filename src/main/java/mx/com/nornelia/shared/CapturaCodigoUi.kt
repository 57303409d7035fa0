package mx.com.nornelia.shared

/** Captura de código de barras o descripción con interruptor de modo automático (una unidad por lectura). */
object CapturaCodigoUi {
    /**
     * El formulario envía `codigo` (y `linea`) a [accion]; el interruptor envía `usar` a [accionModo] en cuanto cambia.
     * En modo manual el campo busca mientras se escribe (`data-ruta-search`, resultados en `#ruta-resultados`); en modo
     * automático sólo espera la lectura completa. [escanear] agrega el botón de cámara (`rutaEscanear`).
     */
    fun render(accion: String, accionModo: String, automatico: Boolean, valor: String, linea: Int, escanear: Boolean): String =
        "<form class='product-search' data-action='${Ui.esc(accion)}'>${Ui.hidden("linea", linea)}<div class='search-row'><span class='search-icon' aria-hidden='true'>🔎</span>" +
            "<label class='sr-only' for='captura-codigo'>Código o producto</label><input id='captura-codigo' name='codigo' value='${Ui.esc(valor)}' autocomplete='off' " +
            (if (automatico) "placeholder='Lee o escribe el código…' autofocus" else "placeholder='Código o palabras del producto…' data-ruta-search='productos' data-linea='$linea'") + ">" +
            "<button type='submit' aria-label='Leer código'>✔</button>" + (if (escanear) Ui.button("📷", "rutaEscanear", null, true) else "") +
            "<button type='button' class='secondary' data-search-clear aria-label='Limpiar búsqueda'>🧹</button></div><p class='search-status' aria-live='polite'></p></form>" +
            EcoSwitchMovilUi.render("usar", "Modo automático", "Cada lectura agrega una unidad al pedido", checked = automatico)
                .replace("<input ", "<input onchange=\"send('${Ui.esc(accionModo)}',{usar:this.checked})\" ")
}
