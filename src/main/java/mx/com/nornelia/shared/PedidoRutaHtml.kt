/*
 * Builds a self-contained HTML page for a route order, with inline CSS for screen, narrow phones
 * and letter-size print. generar reads loosely typed maps for the business, the client and the
 * order header, plus one map per line item, and turns each field into text through the text and
 * long helpers. It passes the values it inserts through escape. folio supplies the order number
 * used in both the page title and the header, and CuentasPedidoHtml.generar supplies the markup
 * placed between the totals and the footer. The object holds no state, so its methods can be
 * called in any order.
 */
package mx.com.nornelia.shared

/**Documento comercial de solicitud de productos generado por la ruta. No es un recibo de pago: solo
 * formaliza el pedido para su revisión y no implica un cobro.*/
object PedidoRutaHtml {
    /**
     * Picks the order number by priority. A positive id wins and is zero-padded to six digits, so
     * id 42 gives PED-000042, while id 1234567 becomes PED-1234567 because padStart never
     * truncates. Without a positive id, estado pendiente or revision yields a status label instead
     * of a number, and any other estado falls back to foliounico.
     */
    fun folio(cab: Map<String, Any?>): String =
        if (long(cab, "id") > 0) "PED-" + long(cab, "id").toString().padStart(6, '0')
        else if (text(cab, "estado") == "pendiente") "PENDIENTE DE ENVÍO"
        else if (text(cab, "estado") == "revision") "PENDIENTE DE REVISIÓN" else text(cab, "foliounico")

    /**
     * Sends text inserted into the markup through Ui.esc, so generar has one place to change how
     * values are encoded.
     */
    private fun escape(value: Any): String = Ui.esc(value)

    /**
     * Joins the given fields in key order, trimming each and dropping blanks so no empty segment
     * or doubled separator appears. For direccion Av. Juárez, numexterior 12, a blank numinterior
     * and colonia Centro, the result is Av. Juárez · 12 · Centro. All-blank input gives an empty
     * string, which callers test to leave the whole line out.
     */
    private fun datos(map: Map<String, Any?>, vararg keys: String): String =
        keys.map { text(map, it).trim() }.filter(String::isNotBlank).joinToString(" · ")

    /**
     * Returns the complete page as one string. cuentas defaults to empty, and whatever
     * CuentasPedidoHtml.generar returns for it is inserted unchanged. The status under the seller
     * checks only estado guardado, which reads as received for review. Any other value reads as
     * saved on the phone and pending office reception, so this text follows a different rule from
     * folio, which checks pendiente and revision.
     */
    fun generar(
        empresa: Map<String, Any?>, cliente: Map<String, Any?>, cab: Map<String, Any?>,
        partidas: List<Map<String, Any?>>, vendedor: String,
        cuentas: List<Map<String, Any?>> = emptyList()
    ): String {
        // The result is used directly as the img src, and a blank result makes the header leave
        // out the img tag.
        val logo = Imagenes.uri(text(empresa, "logo"))
        // The name typed on the order header comes first, then the client record's name, then a
        // generic public-customer label.
        val nombre = text(cab, "nombre_cliente").ifBlank { text(cliente, "nombre").ifBlank { "Público en general" } }
        val direccion = datos(cliente, "direccion", "numexterior", "numinterior", "colonia")
        // The C.P. prefix is added only when a postal code exists. A null here lets lugar skip it
        // instead of printing a bare prefix.
        val cp = text(cliente, "codigopostal").trim().takeIf { it.isNotBlank() }?.let { "C.P. $it" }
        // Uses the same separator as datos and again skips blanks, so a client with only a postal
        // code shows just C.P. and the code.
        val lugar = listOf(direccion, cp ?: "").filter(String::isNotBlank).joinToString(" · ")
        // The billing RFC takes precedence over the general one, and uppercasing normalizes
        // lowercase entries for display.
        val rfc = text(cliente, "rfcfactura").ifBlank { text(cliente, "rfc") }.trim().uppercase()
        // The displayed total comes from the header's total field. generar never recomputes it
        // from the line importes.
        val total = Decimal.parse(text(cab, "total"))
        // Turns a timestamp shaped like yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm by swapping the
        // T for a space and keeping the first 16 characters, which drops the seconds and anything
        // after them.
        val fecha = text(cab, "creado").replace('T', ' ').take(16)
        // Quantities lose trailing zeros only when they contain a dot, so 3.500 shows as 3.5 and
        // 2.000 as 2, while 10 stays 10 instead of becoming 1. Each cell carries a data-label,
        // which the CSS for widths under 620px prints through td:before once thead is hidden and
        // rows become three-column cards with code and description spanning the full width. For
        // print, thead repeats on every page and rows avoid splitting. The client number appears
        // only for a positive cliente, and the footer shows foliounico even when folio displays a
        // PED number.
        return "<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>Pedido ${escape(folio(cab))}</title>" +
            "<style>\n" +
            "@page{size:letter;margin:12mm}" +
            "*{box-sizing:border-box}" +
            "body{margin:0;background:#edf2ef;color:#213c30;font:14px 'Segoe UI',Arial,sans-serif;line-height:1.5}" +
            ".paper{overflow-wrap:anywhere;width:calc(100% - 24px);max-width:900px;min-width:0;margin:24px auto;background:white;" +
            "border:1px solid #d9e4dd;border-radius:18px;overflow:hidden;box-shadow:0 12px 36px #123c2412}" +
            ".top{height:9px;background:#176445}.head{padding:34px 38px 26px;display:flex;justify-content:space-between;gap:24px}" +
            ".brand{display:flex;align-items:center;gap:22px;min-width:0}.brand>div{min-width:0;overflow-wrap:anywhere}" +
            ".logo{flex-shrink:0;max-width:145px;max-height:100px;object-fit:contain}.company{overflow-wrap:anywhere;font-size:23px;font-weight:700;line-height:1.2;margin-bottom:10px}" +
            ".small{font-size:12px;color:#6c7f74;overflow-wrap:anywhere}.meta{min-width:190px;text-align:right}" +
            ".eyebrow{font-size:11px;letter-spacing:2px;font-weight:700;color:#54836a}" +
            ".doc{font-size:34px;font-weight:700;color:#176445;line-height:1.2;margin:3px 0 9px}.folio{font-size:19px;font-weight:700}" +
            ".section{margin:0 38px 25px}.client{background:#f1f7f3;border:1px solid #dce9e0;border-radius:12px;" +
            "padding:20px 22px;display:grid;grid-template-columns:1.5fr 1fr;gap:22px}" +
            ".label{font-size:10px;letter-spacing:1.4px;text-transform:uppercase;color:#62806e;font-weight:700;margin-bottom:7px}" +
            ".name{font-size:20px;font-weight:650;overflow-wrap:anywhere;margin-bottom:8px}.line{margin:4px 0;overflow-wrap:anywhere}.seller{border-left:1px solid #d1e3d7;padding-left:22px}" +
            "table{border-collapse:collapse;width:100%;table-layout:fixed}th{background:#176445;color:white;padding:12px 10px;font-size:11px;text-align:left}" +
            "td{padding:14px 10px;border-bottom:1px solid #e1e9e3;vertical-align:top;overflow-wrap:anywhere}.num{text-align:right;white-space:normal;overflow-wrap:anywhere}" +
            ".code{width:14%}.description{width:40%}.qty{width:12%}.price,.amount{width:17%}" +
            "tbody tr:nth-child(even){background:#f8fbf9}.bottom{display:grid;grid-template-columns:1.5fr 1fr;gap:32px;margin-top:25px}" +
            ".note{white-space:pre-line;color:#536d5f}.total{background:#edf6ef;border:1px solid #cfe1d4;border-radius:12px;padding:18px 22px;text-align:right}" +
            ".money{font-size:29px;font-weight:700;color:#176445}.terms{background:#f6f8f6;padding:24px 38px;border-top:1px solid #e0e8e2;" +
            "font-size:12px;color:#62786a}.terms strong{color:#345d45}.reference{font-size:10px;color:#8a9a90;margin-top:14px;overflow-wrap:anywhere}" +
            ".thanks{font-weight:600;color:#176445;margin-top:15px}" +
            "@media screen and (max-width:620px){body{font-size:12px}.paper{width:calc(100% - 16px);margin:8px auto;border-radius:12px}.head{padding:24px 18px;flex-direction:column}.meta{text-align:left}.section{margin:0 18px 20px}.client,.bottom{grid-template-columns:1fr;gap:16px}.seller{border-left:0;padding-left:0;border-top:1px solid #d1e3d7;padding-top:15px}.company{font-size:20px}.logo{max-width:100px}.doc{font-size:28px}th,td{padding:10px 5px;font-size:10px}.num{white-space:normal}.terms{padding:20px 18px}.money{font-size:26px}}" +
            "@media screen and (max-width:620px){" +
            ".brand{align-items:flex-start;gap:14px}.brand>div{flex:1;min-width:0}.meta{min-width:0}.head{gap:18px}.client>*{min-width:0}.section{margin-left:12px;margin-right:12px}.client{padding:16px}" +
            ".paper table,.paper tbody{display:block;width:100%;min-width:0}.paper thead{display:none}" +
            ".paper tbody tr{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:0;margin:0 0 14px;border:1px solid #dce7df;border-radius:12px;overflow:hidden;background:#f8fbf9;break-inside:avoid}" +
            ".paper tbody td{display:block;width:auto;min-width:0;max-width:100%;padding:10px;border:0;font-size:12px;white-space:normal;overflow-wrap:anywhere}" +
            ".paper tbody td:before{content:attr(data-label);display:block;font-size:9px;font-weight:700;letter-spacing:.5px;color:#62806e;text-transform:uppercase;margin-bottom:5px}" +
            ".paper tbody td:first-child{grid-column:1/-1;background:#edf5ef;padding-bottom:6px}.paper tbody td:nth-child(2){grid-column:1/-1;font-size:14px;font-weight:600;padding-top:6px}" +
            ".paper tbody td:nth-child(n+3){border-top:1px solid #e1e9e3}.money{overflow-wrap:anywhere;font-size:clamp(21px,6vw,26px)}.total{min-width:0}.bottom>div{min-width:0}.terms{padding:18px 14px}}" +
            "@media screen and (max-width:360px){.brand{flex-direction:column}.logo{align-self:center}.head{padding:20px 14px}.company{font-size:18px}.paper tbody td{padding:8px 6px;font-size:11px}}" +
            "@media print{body{background:white}.paper{width:100%;max-width:none;margin:0;border:0;box-shadow:none;border-radius:0}.head{padding-top:12px}tr{break-inside:avoid}thead{display:table-header-group}.client,.bottom,.terms{break-inside:avoid}}" +
            "\n</style></head><body><article class=\"paper\"><div class=\"top\"></div>" +
            "<header class=\"head\"><div class=\"brand\">${if (logo.isBlank()) "" else "<img class='logo' src='${escape(logo)}' alt='Logo del negocio'>"}" +
            "<div><div class=\"company\">${escape(text(empresa, "empresa").trim().uppercase())}</div>" +
            "<div class=\"small\">${escape(text(empresa, "rfc").trim().uppercase())}<br>${escape(text(empresa, "direccion"))}<br>${escape(text(empresa, "telefono"))} ${escape(text(empresa, "email"))}</div></div></div>" +
            "<div class=\"meta\"><div class=\"eyebrow\">SOLICITUD DE PRODUCTOS</div><div class=\"doc\">PEDIDO</div>" +
            "<div class=\"folio\">${escape(folio(cab))}</div><div class=\"small\">${escape(fecha)}</div></div></header>\n" +
            "<section class=\"section client\"><div><div class=\"label\">Datos del cliente</div><div class=\"name\">${escape(nombre)}</div>" +
            (if (long(cab, "cliente") > 0) "<div class='small'>Cliente ${long(cab, "cliente")}</div>" else "") +
            (if (lugar.isBlank()) "" else "<div class='line'>${escape(lugar)}</div>") +
            (if (rfc.isBlank()) "" else "<div class='line'>RFC: ${escape(rfc)}</div>") +
            datos(cliente, "telefono", "email").let { if (it.isBlank()) "" else "<div class='line'>${escape(it)}</div>" } + "</div>" +
            "<div class=\"seller\"><div class=\"label\">Atendido por</div><div class=\"name\">${escape(vendedor)}</div>" +
            "<div class=\"small\">${escape(if (text(cab, "estado") == "guardado") "Pedido recibido para revisión" else "Guardado en el teléfono · pendiente de recepción en oficina")}<br>Moneda: pesos mexicanos (MXN)</div></div></section>\n" +
            "<section class=\"section\"><table><thead><tr><th class=\"code\">Código</th><th class=\"description\">Descripción</th><th class=\"qty num\">Cantidad</th><th class=\"price num\">Precio</th><th class=\"amount num\">Importe</th></tr></thead><tbody>" +
            partidas.joinToString("") { r -> "<tr><td data-label='Código'>${escape(text(r, "codigo"))}</td><td data-label='Descripción'>${escape(text(r, "nombre"))}${if (text(r, "nota").isBlank()) "" else "<div class='small'>Nota: ${escape(text(r, "nota"))}</div>"}</td>" +
                "<td class='num' data-label='Cantidad'>${escape(text(r, "cantidad").let { if (it.contains('.')) it.trimEnd('0').trimEnd('.') else it })}</td>" +
                "<td class='num' data-label='Precio'>${escape(Decimal.parse(text(r, "precio")).money())}</td><td class='num' data-label='Importe'>${escape(Decimal.parse(text(r, "importe")).money())}</td></tr>" } +
            "</tbody></table><div class=\"bottom\"><div><div class=\"label\">Observaciones y entrega</div><div class=\"note\">${escape(text(cab, "nota").ifBlank { "La entrega y disponibilidad se confirmarán con el negocio." })}</div></div>" +
            "<div class=\"total\"><div class=\"label\">Total del pedido</div><div class=\"money\">${escape(total.money())}</div><div class=\"small\">MXN · Sin cobro realizado</div></div></div></section>\n" +
            CuentasPedidoHtml.generar(cuentas) +
            "\n<footer class=\"terms\"><strong>Pedido sujeto a revisión y confirmación.</strong> Los precios, existencias, condiciones y fecha de entrega serán confirmados por el negocio. Este documento es una solicitud de productos; no es factura, CFDI ni comprobante de pago.<div class=\"thanks\">Gracias por su preferencia.</div>" +
            "<div class=\"reference\">Referencia de seguimiento: ${escape(text(cab, "foliounico"))}</div></footer></article></body></html>"
    }
}
