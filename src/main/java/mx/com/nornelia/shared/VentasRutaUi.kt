/*
 * Holds the route-sales style sheet and script that VentasRuta.render injects into every page. The
 * script throttles catalog searches, passes them to the native bridge and keeps only the latest
 * answer. It also reacts to the photo switch, broken product images and the clear button.
 */
package mx.com.nornelia.shared

internal object VentasRutaUi {
    /**
     * Extra rules for the route screens. Below 600 px the product grid drops from three to two
     * columns, the section grid to one, and the search row reserves three 42 px button columns.
     */
    val css = ".ruta-company{text-align:center;display:flex;flex-direction:column;align-items:center;gap:8px}" +
        ".ruta-company-logo{display:block;max-width:min(100%,240px);max-height:120px;width:auto;height:auto;" +
        "object-fit:contain;margin:0 auto 8px}.ruta-company h2{margin:0;overflow-wrap:anywhere;line-height:1.3}" +
        ".ruta-company-employee{margin:5px 0 0;font-size:16px;font-weight:650;overflow-wrap:anywhere}.ruta-company-role{margin:0;" +
        "font-size:11px;letter-spacing:1.8px;font-weight:700;color:#557b62}" +
        "\n\n.ruta-image-empty{height:130px;display:flex;align-items:center;justify-content:center;background:#f0f5f1;color:#6b8571;border-radius:10px;font-size:13px}" +
        ".ruta-order{display:flex;flex-direction:column;gap:10px;min-width:0}.ruta-order h2{margin:0;white-space:normal;overflow-wrap:anywhere}.ruta-reference{font-size:10px;color:#6b8571;overflow-wrap:anywhere;display:block}.ruta-gps-status{display:flex;gap:10px;align-items:center;justify-content:space-between;background:#e8f2e9;padding:8px 14px;border-radius:12px;margin-bottom:12px}.ruta-gps-status p{margin:0;font-size:12px}.ruta-gps-status button{font-size:12px;min-height:36px}" +
        ".product-search .search-row{grid-template-columns:24px minmax(0,1fr) 42px 42px 42px}.product-search .search-icon{align-self:center}" +
        "body{background:#f3f7f2;color:#193e2d}header{background:#125c3d}header h1{letter-spacing:-.5px}main{max-width:1120px;margin:auto;padding:18px}.card{border:1px solid #dce8dc;box-shadow:0 3px 16px #15452208;border-radius:18px;padding:20px}" +
        "button{min-height:48px;border-radius:11px;background:#13713f;font-weight:600}.secondary{background:#e7f0e8!important;color:#145c38!important;border:1px solid #cddfcc}input,select,textarea{background:#fff;border:1px solid #c5d9c9;border-radius:10px}" +
        ".ruta-eyebrow{font-size:11px;letter-spacing:1.7px;color:#4d805d;font-weight:700}.ruta-title{font-size:36px;line-height:1.12;letter-spacing:-1px;margin:16px 0}.ruta-sections{display:grid;grid-template-columns:1fr 1fr;gap:14px}" +
        ".ruta-products{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:12px}.ruta-product{display:flex;flex-direction:column;justify-content:space-between;margin:0;min-width:0}.ruta-product h2{font-size:17px;line-height:1.35;overflow-wrap:anywhere}.ruta-product small{color:#6b8571}" +
        ".ruta-product img{width:100%;height:130px;object-fit:contain}.ruta-chips{display:flex;gap:7px;overflow-x:auto;margin:14px 0}.ruta-chips button{flex-shrink:0;min-height:40px;white-space:nowrap;font-size:12px}" +
        "footer{color:#728277}@media(max-width:600px){main{padding:12px}.ruta-sections{grid-template-columns:1fr}.ruta-products{grid-template-columns:repeat(2,minmax(0,1fr))}.ruta-title{font-size:31px}.ruta-product{padding:13px}.ruta-product h2{font-size:15px}}"

    /**
     * rutaSearch waits 300 ms after the last keystroke and tags each request with a time plus a
     * counter. renderRutaResults drops any answer whose token or text no longer matches the box,
     * so only the latest search is drawn. Requests go to NorneLia.buscarRuta when present,
     * otherwise to the WebKit "nornelia" message handler as rutaSugerencias. A capturing error
     * listener swaps failed product images for "Sin imagen".
     */
    val js = "let rutaTimer=null,rutaSeq=0;\n" +
        "function rutaSearch(input){\n" +
        " clearTimeout(rutaTimer);const texto=input.value.trim(),token=String(Date.now())+':'+(++rutaSeq);input.dataset.searchToken=token;\n" +
        " const fotos=document.querySelector('form[data-action=\"rutaFotosCatalogo\"] input[name=\"buscar\"]');if(fotos)fotos.value=texto;\n" +
        " const status=document.querySelector('.search-status');if(status)status.textContent='Buscando…';\n" +
        " rutaTimer=setTimeout(()=>{const linea=Number(input.dataset.linea||0),clientes=input.dataset.rutaSearch==='clientes';\n" +
        "  if(window.NorneLia&&typeof NorneLia.buscarRuta==='function')NorneLia.buscarRuta(texto,token,linea,clientes);\n" +
        "  else if(window.webkit?.messageHandlers?.nornelia)webkit.messageHandlers.nornelia.postMessage({action:'rutaSugerencias',json:JSON.stringify({texto,token,linea,clientes})});\n" +
        " },300);\n}\n" +
        "function renderRutaResults(token,texto,result){const input=document.querySelector('[data-ruta-search]'),box=document.getElementById('ruta-resultados');if(!input||!box||input.dataset.searchToken!==token||input.value.trim()!==texto)return;const status=document.querySelector('.search-status');if(result.error){if(status)status.textContent=result.error;return}box.innerHTML=result.html||'';if(status)status.textContent='';}\n" +
        "document.addEventListener('change',e=>{if(e.target.matches('[data-ruta-photos]')){const input=document.querySelector('[data-ruta-search]');send('rutaFotosCatalogo',{usar:e.target.checked,linea:Number(e.target.dataset.linea||0),buscar:input?.value.trim()||''})}});\n" +
        "document.addEventListener('error',e=>{const img=e.target;if(img.tagName==='IMG'&&img.closest('.ruta-product')){img.hidden=true;const note=document.createElement('div');note.className='ruta-image-empty';note.textContent='Sin imagen';img.replaceWith(note)}},true);\n" +
        "document.addEventListener('input',e=>{if(e.target.matches('[data-ruta-search]'))rutaSearch(e.target)});\n" +
        "document.addEventListener('click',e=>{if(e.target.closest('[data-search-clear]')){const input=document.querySelector('[data-ruta-search]');if(input){input.value='';input.focus();rutaSearch(input)}}});"
}
