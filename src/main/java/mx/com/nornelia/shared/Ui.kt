/*
 * Builds app screens from HTML string fragments, each passing labels and values through esc() so
 * they fit in text or single-quoted attributes. page() wraps content with a header, a back button
 * bound to atras, the shared stylesheet and a script. That script turns a click on any data-action
 * element into send(action, parsed data-json). A form submit becomes send(the submitter's
 * data-submit-action or the form's action, field values). Handlers such as ControladorVenta.event
 * therefore receive the keys these fragments wrote, as strings except checkbox booleans and button
 * JSON. document() builds a separate printable page with no script.
 */
package mx.com.nornelia.shared

/** Piezas HTML de todas las pantallas. Cada `data-action` (botón con su `data-json`, o formulario con sus campos)
 *  llega a la plataforma por `send(action, data)` del script de [page]. */
object Ui {
    /**
     * Numbers go through Json.numero, so 1.0E-5 prints as 0.00001, and null becomes empty.
     * Ampersand is replaced first so the later entities are not escaped twice. Both quote kinds
     * are escaped so values can sit inside the single-quoted attributes used throughout.
     */
    fun esc(v: Any?): String = (if (v is Number) Json.numero(v) else v?.toString() ?: "")
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    /**
     * Fragment titles are h2; the h1 belongs only to the header written by page().
     */
    fun title(t: Any?) = "<h2>${esc(t)}</h2>"
    /**
     * Uses the muted class, whose pre-line style keeps newline characters as visible line breaks.
     */
    fun note(t: Any?) = "<p class='muted'>${esc(t)}</p>"
    fun card(html: String) = "<section class='card'>$html</section>"

    /** Botón de acción; [json] viaja como datos de la acción. */
    fun button(label: String, action: String, json: Map<String, Any?>? = null, secondary: Boolean = false, primary: Boolean = false, acciones: Boolean = false): String {
        // Only the flags that are true become class names, joined with spaces. With none set, the
        // class attribute is left out.
        val clase = listOfNotNull("secondary".takeIf { secondary }, "primary".takeIf { primary }, "acciones".takeIf { acciones }).joinToString(" ")
        // data-json carries the escaped JSON of json. The page script parses it back and falls
        // back to an empty object when it is missing or unparseable, so a null json sends {}.
        return "<button type='button'${if (clase.isEmpty()) "" else " class='$clase'"} data-action='${esc(action)}'${json?.let { " data-json='${esc(Json.stringify(it))}'" }.orEmpty()}>${esc(label)}</button>"
    }

    /** Formulario que envía sus campos a [action] al pulsar [submitLabel]. */
    fun form(action: String, fields: String, submitLabel: String) =
        "<form data-action='${esc(action)}'>$fields<button type='submit'>${esc(submitLabel)}</button></form>"
    /** Botón que envía su formulario a otra acción. */
    fun submit(label: String, action: String) = "<button type='submit' class='secondary' data-submit-action='${esc(action)}'>${esc(label)}</button>"
    /**
     * value passes through esc, so a Double 2.0 is written as "2". The script sends hidden fields
     * like visible ones, skipping only unnamed or disabled fields.
     */
    fun hidden(name: String, value: Any?) = "<input type='hidden' name='${esc(name)}' value='${esc(value)}'>"
    /**
     * Number inputs get step='any' so decimal quantities pass browser validation. The script reads
     * element.value, so every input reaches the handler as a string.
     */
    fun input(name: String, label: String, value: Any? = "", type: String = "text", required: Boolean = false) =
        "<label>${esc(label)}<input name='${esc(name)}' type='${esc(type)}' value='${esc(value)}'${if (type == "number") " step='any'" else ""}${if (required) " required" else ""}></label>"
    fun textarea(name: String, label: String, value: Any? = "") = "<label>${esc(label)}<textarea name='${esc(name)}'>${esc(value)}</textarea></label>"
    /**
     * An option is marked selected only when its value equals selected as a string, e.g. "3"
     * matches option "3".
     */
    fun select(name: String, label: String, options: List<Pair<String, String>>, selected: String) =
        "<label>${esc(label)}<select name='${esc(name)}'>" + options.joinToString("") { (v, t) -> "<option value='${esc(v)}'${if (v == selected) " selected" else ""}>${esc(t)}</option>" } + "</select></label>"
    fun sw(name: String, label: String, checked: Boolean) = EcoSwitchMovilUi.render(name, label, checked = checked)

    /** Tabla con [columns] como pares clave → encabezado. */
    fun table(rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>) =
        "<div class='grid'><table><thead><tr>${columns.joinToString("") { "<th>${esc(it.second)}</th>" }}</tr></thead><tbody>" +
            rows.joinToString("") { r -> "<tr>${columns.joinToString("") { "<td>${esc(text(r, it.first))}</td>" }}</tr>" } + "</tbody></table></div>"

    /** Documento suelto para compartir o imprimir (carta, o 80 mm si [ticket]); no lleva script. */
    fun document(title: String, body: String, ticket: Boolean = false) =
        "<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>${esc(title)}</title><style>" +
            "body{font:13px Arial,sans-serif;color:#111;margin:0;padding:10px}main{max-width:${if (ticket) "80mm" else "200mm"};margin:auto}h2{font-size:15px;margin:14px 0 6px}.muted{white-space:pre-line;color:#444}" +
            "table{width:100%;border-collapse:collapse}th,td{border-bottom:1px solid #ddd;padding:4px;text-align:left;overflow-wrap:anywhere}img.logo{max-height:80px}img.qr{width:120px}@page{size:${if (ticket) "80mm auto" else "letter"};margin:8mm}" +
            "</style></head><body><main>$body</main></body></html>"

    /** Página completa de la app: un solo `<body>`, `<header><h1>`, `</style>` y `</body>`, que otras pantallas reescriben. */
    fun page(title: String, subtitle: String, content: String) =
        "<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>${esc(title)}</title><style>$css</style></head>" +
            "<body><header><h1>${esc(title)}</h1><p>${esc(subtitle)}</p></header><main><nav>${button("← Atrás", "atras", secondary = true)}</nav>$content</main><script>$js</script></body></html>"

    /**
     * Stylesheet inlined into every page(), with the other UI objects' stylesheets appended after
     * it, so their rules win over rules here of equal specificity. The .app-home and .product-page
     * rules hide or move the back button only when a screen's markup carries those classes.
     */
    private val css = "*{box-sizing:border-box}body{margin:0;font:15px system-ui,Roboto,Arial,sans-serif;background:#f4f7f5;color:#17322a}" +
        "header{position:relative;background:#055a1c;color:#fff;padding:14px 16px}header h1{margin:0;font-size:20px}header p{margin:4px 0 0;font-size:12px;opacity:.85}" +
        "main{max-width:960px;margin:auto;padding:14px}main>nav button{width:auto;margin:0 0 10px}.app-home>main>nav,.product-page>main>nav{display:none}" +
        ".product-page>header{padding-left:56px}.product-page>header>[data-action=atras]{position:absolute;left:10px;top:10px;width:36px;min-height:36px;margin:0;padding:0;background:transparent;color:#fff;font-size:26px}" +
        ".card{background:#fff;border:1px solid #dde8e1;border-radius:16px;padding:16px;margin:0 0 12px}h2{font-size:18px;margin:0 0 8px}.muted{color:#55706a;white-space:pre-line;margin:6px 0}" +
        "button{display:block;width:100%;min-height:44px;margin:8px 0;padding:10px 14px;border:0;border-radius:10px;background:#00983a;color:#fff;font:inherit;font-weight:600}button.secondary{background:#e8f2ec;color:#055a1c}button:disabled{opacity:.5}" +
        "label{display:block;margin:8px 0;font-size:13px;color:#44605a}input,select,textarea{display:block;width:100%;margin-top:4px;padding:10px;border:1px solid #c9d9d0;border-radius:10px;font:inherit;background:#fff;color:inherit}textarea{min-height:80px}" +
        "table{width:100%;border-collapse:collapse;font-size:13px}th,td{padding:6px;border-bottom:1px solid #e2ebe5;text-align:left;vertical-align:top}.grid{overflow-x:auto}.sr-only{position:absolute;width:1px;height:1px;overflow:hidden;clip:rect(0 0 0 0)}" +
        ".product-pair{display:grid;grid-template-columns:1fr 1fr;gap:10px}.search-row{display:grid;grid-template-columns:24px minmax(0,1fr) 44px 44px 44px;gap:6px;align-items:center}.search-row button,.search-row input{margin:0;padding:8px 0}.search-row input{padding:10px}" +
        ".product-photo img,.no-photo{display:block;width:100%;max-height:240px;object-fit:contain;text-align:center;padding:20px 0;background:#eef3f0;border-radius:12px}.stock-actions button{margin:2px 0}" +
        ".main-menu{display:grid;grid-template-columns:repeat(auto-fill,minmax(140px,1fr));gap:10px;margin:12px 0}.menu-card{position:relative;min-height:110px;margin:0;text-align:left}.menu-icon{display:block;font-size:28px}.menu-title{white-space:pre-line}.free-badge{position:absolute;right:8px;top:8px;font-size:10px;background:#fff;color:#6d28d9;border-radius:8px;padding:2px 6px}.home-company img{max-width:200px;max-height:100px}" +
        ".filter-summary{display:flex;gap:10px;align-items:center;margin-bottom:10px}.filter-summary button{width:auto;margin:0}.filter-drawer{margin:0 0 0 auto;height:100%;max-height:100%;width:min(92vw,420px);border:0;padding:0}.filter-drawer::backdrop{background:#0007}" +
        ".filter-drawer>header{display:flex;align-items:center;gap:8px}.filter-drawer>header h2{flex:1;margin:0}.filter-drawer>header p{display:none}.filter-drawer button{margin:4px 0}.filter-drawer>header button{width:44px;margin:0}.filter-scroll{padding:12px}.filter-section h2{font-size:15px}" +
        ".date-presets,.date-arrows,.filter-modes,.filter-footer{display:flex;gap:6px}.filter-footer{padding:12px;position:sticky;bottom:0;background:#fff}" +
        EcoSwitchMovilUi.css + MenuPrincipalUi.css + ChatUi.css + ReportesTarjetasUi.css + ResumenesUi.css + ProductoImagenUi.css

    /** `send` llama a `NorneLia.send(action, json)`. */
    private const val js = "function send(a,d){NorneLia.send(a,JSON.stringify(d||{}))}\n" +
        "function campos(f){const d={};for(const e of f.elements){if(!e.name||e.disabled)continue;if(e.type==='checkbox')d[e.name]=e.checked;else if(e.type==='radio'){if(e.checked)d[e.name]=e.value}else d[e.name]=e.value}return d}\n" +
        "function dia(v,n){const p=(v||'').split('-').map(Number);if(p.length!==3||p.some(isNaN))return v;return new Date(Date.UTC(p[0],p[1]-1,p[2]+n)).toISOString().slice(0,10)}\n" +
        "function fechas(b){const f=b.closest('form');if(!f)return;const de=f.elements.desde,ha=f.elements.hasta,fe=f.elements.fechas,hoy=f.dataset.hoy||de.value,p=b.dataset.datePreset;if(fe)fe.checked=p!=='todo';" +
        "if(p==='hoy'){de.value=hoy;ha.value=hoy}else if(p==='mes'){de.value=hoy.slice(0,8)+'01';ha.value=hoy}else if(p==='unica')ha.value=de.value;" +
        "else if(!p){const n=Number(b.dataset.dateShift),t=b.dataset.dateTarget;if(t!=='hasta')de.value=dia(de.value||hoy,n);if(t!=='desde')ha.value=dia(ha.value||hoy,n)}}\n" +
        "function ubicar(f){const e=f.elements.empresa,b=f.elements.bodega,c=f.elements.caja;if(!e||!e.options)return;" +
        "const fuera=o=>!!o.dataset.empresa&&(e.value!=='0'&&o.dataset.empresa!==e.value||!!o.dataset.bodega&&!!b&&b.value!=='0'&&o.dataset.bodega!==b.value);" +
        "[b,c].forEach(s=>{if(!s)return;for(const o of s.options)o.hidden=fuera(o);if(s.selectedOptions[0]&&s.selectedOptions[0].hidden)s.value='0'})}\n" +
        "function ubicacion(b){const f=b.closest('form');if(!f)return;const l=b.dataset.locationMode==='local'?JSON.parse(f.dataset.local||'{}'):{};" +
        "['empresa','bodega','caja','serie'].forEach(k=>{const s=f.elements[k];if(!s||!s.options)return;const v=String(l[k]||0);" +
        "const o=[...s.options].find(o=>o.value===v&&(!o.dataset.empresa||o.dataset.empresa===String(l.empresa))&&(!o.dataset.bodega||o.dataset.bodega===String(l.bodega)));if(o)o.selected=true;else s.value='0'});ubicar(f)}\n" +
        "document.addEventListener('click',e=>{const t=e.target;let b;" +
        "if(b=t.closest('[data-open-filters]')){const d=document.getElementById('filtros-operativos');if(d)d.showModal();return}" +
        "if(b=t.closest('[data-open-home-menu]')){const d=document.getElementById('home-navigation');if(d){d.showModal();b.setAttribute('aria-expanded','true');d.addEventListener('close',()=>b.setAttribute('aria-expanded','false'),{once:true})}return}" +
        "if(b=t.closest('[data-close-filters],[data-close-home-menu]')){const d=b.closest('dialog');if(d)d.close();return}" +
        "if(b=t.closest('[data-date-preset],[data-date-shift]'))return fechas(b);if(b=t.closest('[data-location-mode]'))return ubicacion(b);" +
        "if(b=t.closest('[data-search-clear]')){const i=(b.closest('form')||document).querySelector('input:not([type=hidden]):not([type=checkbox])');if(i){i.value='';i.focus();i.dispatchEvent(new Event('input',{bubbles:true}))}return}" +
        "b=t.closest('[data-action]');if(b&&b.tagName!=='FORM'&&!b.disabled){e.preventDefault();let d={};try{d=JSON.parse(b.dataset.json||'{}')}catch(_){}send(b.dataset.action,d)}});\n" +
        "document.addEventListener('submit',e=>{const f=e.target;if(!f.dataset.action)return;e.preventDefault();const s=e.submitter;send(s&&s.dataset.submitAction||f.dataset.action,campos(f))});\n" +
        "document.addEventListener('change',e=>{const f=e.target.form;if(f&&(e.target.name==='empresa'||e.target.name==='bodega'))ubicar(f)});\n" +
        "document.addEventListener('input',e=>{const i=e.target,l=i.dataset&&i.dataset.cardSearch&&document.getElementById(i.dataset.cardSearch);if(!l)return;const q=i.value.trim().toLowerCase();let n=0;" +
        "l.querySelectorAll('[data-search]').forEach(c=>{c.hidden=!!q&&!c.dataset.search.toLowerCase().includes(q);if(!c.hidden)n++});const v=l.parentElement.querySelector('.report-empty');if(v)v.hidden=n>0});\n" +
        "document.querySelectorAll('form').forEach(ubicar);"
}
