/*
 * Renders the company's payment accounts as an HTML section with its own inline stylesheet. An
 * account shows only when at least one of cuenta, clabe, tarjeta or linkpago is non-blank. If no
 * account qualifies, the output is "". Every shown value is escaped, and the payment link passes
 * through `enlace` before it appears.
 */
package mx.com.nornelia.shared

object CuentasPedidoHtml {
    fun generar(cuentas: List<Map<String, Any?>>): String {
        // An email alone does not make an account visible, even though it is printed when present.
        val visibles = cuentas.filter { cuenta -> listOf("cuenta","clabe","tarjeta","linkpago").any { text(cuenta, it).isNotBlank() } }
        if (visibles.isEmpty()) return ""
        fun esc(value: String) = Ui.esc(value)
        // A blank value produces no row, so each card lists only the fields that are filled in.
        fun dato(label: String, value: String) = if (value.isBlank()) "" else "<div class='pago-dato'><b>${esc(label)}</b><span>${esc(value)}</span></div>"
        fun enlace(value: String): String {
            val raw = value.trim(); if (raw.isBlank()) return ""
            val url = when {
                raw.startsWith("https://", true) || raw.startsWith("http://", true) -> raw
                raw.contains(':') -> return ""
                else -> "https://$raw"
            }
            if (url.any { it.isWhitespace() || it.code < 32 }) return ""
            if (url.substringAfter("://").substringBefore('/').isBlank()) return ""
            return "<div class='pago-dato'><b>Enlace de pago</b><a href='${esc(url)}' rel='noopener noreferrer'>${esc(raw)}</a></div>"
        }
        // The grid shows two columns and drops to one below 620px wide, and cards avoid splitting
        // across printed pages.
        return "<style>.pagos{margin:0 38px 28px}.pagos h2{font-size:19px;color:#176445;margin:0 0 14px}.pagos-grid{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:14px}.pago{border:1px solid #d5e5da;background:#f5faf6;border-radius:12px;padding:18px;break-inside:avoid;min-width:0}.pago-banco{overflow-wrap:anywhere;font-size:16px;font-weight:700;color:#176445;margin-bottom:8px}.pago-titular{overflow-wrap:anywhere;font-size:12px;color:#5c7465;margin-bottom:12px}.pago-dato{margin-top:7px;overflow-wrap:anywhere}.pago-dato b{font-size:10px;text-transform:uppercase;display:block;color:#637c6b}.pago-dato span{font-family:Consolas,monospace;font-size:14px;white-space:normal}.pago-dato a{color:#176445}@media screen and (max-width:620px){.pagos{margin:0 18px 22px}.pagos-grid{grid-template-columns:1fr}}@media print{.pago{break-inside:avoid}}</style>" +
            "<section class='pagos'><h2>Cuentas de pago de la empresa</h2><div class='pagos-grid'>" +
            visibles.joinToString("") { cuenta ->
                val banco = esc(text(cuenta, "banco").uppercase().ifBlank { "CUENTA DE PAGO" })
                // The bank label falls back to "CUENTA DE PAGO" when blank. The holder line is
                // left out entirely when "nombre" is blank.
                val nombre = if (text(cuenta, "nombre").isBlank()) "" else "<div class='pago-titular'>${esc(text(cuenta, "nombre").uppercase())}</div>"
                "<article class='pago'><div class='pago-banco'>$banco</div>$nombre" +
                    dato("Cuenta", text(cuenta, "cuenta")) + dato("CLABE", text(cuenta, "clabe")) +
                    dato("Tarjeta", text(cuenta, "tarjeta")) + dato("Correo", text(cuenta, "email")) + enlace(text(cuenta, "linkpago")) + "</article>"
            } + "</div></section>"
    }
}
