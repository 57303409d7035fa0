/*
 * Builds the home screen as HTML strings and supplies the CSS for them. pagina post-processes the
 * standard Ui.page output by text replacement: it adds the body class that the css rules are
 * scoped to and inserts a hamburger button in the header. render joins a license panel, a company
 * panel, a grid of menu cards and the drawer from navegacion into one string. The hamburger's
 * aria-controls names 'home-navigation', which is the id navegacion gives its dialog, so the two
 * pieces are meant to appear together on one page.
 */
package mx.com.nornelia.shared

object MenuPrincipalUi {
    /**
     * Rules prefixed with .app-home only apply once pagina has added that body class. The slide-in
     * animation runs only when the user has not asked for reduced motion, and the drawer and
     * hamburger are hidden when printing.
     */
    const val css = ".app-home>header{padding-left:66px}.app-home .home-hamburger{position:absolute;left:12px;top:12px;width:44px;height:44px;min-height:44px;margin:0;padding:0;border:1px solid #ffffff40;background:#ffffff15;color:white;border-radius:12px;font-size:27px;line-height:1}.home-drawer{position:fixed;inset:0 auto 0 0;margin:0;padding:0;width:min(86vw,330px);height:100vh;height:100dvh;max-height:100%;max-width:100%;border:0;border-radius:0 24px 24px 0;background:#f8faf9;color:#15382a;box-shadow:12px 0 35px #0004;overflow:auto;overscroll-behavior:contain}.home-drawer::backdrop{background:#0008}.home-drawer-header{display:flex;align-items:center;gap:12px;padding:26px 18px 22px;background:linear-gradient(140deg,#055a1c,#00983a);color:white}.home-brand-mark{display:grid;place-items:center;width:48px;height:48px;border-radius:14px;background:#ffffff25;border:1px solid #ffffff40;font-size:30px;font-weight:bold}.home-drawer-header>div:nth-child(2){flex:1}.home-drawer-header h2{margin:0;color:white;font-size:23px}.home-drawer-header p{margin:3px 0 0;font-size:12px;letter-spacing:2px;color:#d9f7de}.home-drawer-header button{padding:0;margin:0;background:#ffffff18;border-radius:12px;width:38px;height:38px;min-height:38px;font-size:19px}.home-drawer-company{padding:16px 20px;margin:0;border-bottom:1px solid #e1ebe5;font-size:14px;font-weight:bold;overflow-wrap:anywhere}.home-drawer-label{padding:22px 22px 8px;font-size:10px;font-weight:bold;letter-spacing:1.5px;color:#718378}.home-drawer-links{display:grid;gap:5px;padding:0 12px}.home-drawer-links>button{display:block;text-align:left;background:transparent;color:#183b2c;border-radius:12px;padding:15px 12px;margin:0;font-size:15px;min-height:52px}.home-drawer-links>button:active,.home-drawer-links>button:focus-visible{background:#e3f2e9;color:#055a1c}.home-drawer-links>button[data-action=cerrarApp]{color:#b3261e}.home-drawer-version{padding:28px 24px;font-size:12px;color:#829087}.filter-scroll{min-height:0}.filter-location{scroll-margin-top:12px}@media(prefers-reduced-motion:no-preference){.home-drawer[open]{animation:home-slide .18s ease-out}@keyframes home-slide{from{transform:translateX(-100%)}to{transform:translateX(0)}}}@media print{.home-drawer,.home-hamburger{display:none}}"

    // Wraps the standard page, marking the body and adding the drawer toggle to the header
    fun pagina(title: String, subtitle: String, content: String): String {
        // Both replacements match literal text. If Ui.page emits the body or header tags with
        // other attributes or spacing, that step silently changes nothing and the page loses its
        // class or its hamburger. Kotlin's replace changes every occurrence, not just the first.
        return Ui.page(title, subtitle, content)
            .replace("<body>", "<body class='app-home'>")
            .replace("<header><h1>", "<header><button type='button' class='home-hamburger' data-open-home-menu aria-label='Abrir menú' aria-controls='home-navigation' aria-expanded='false'>☰</button><h1>")
    }

    /**
     * The four-way destructuring in joinToString needs each accesos entry to hold at least four
     * strings. "venta" appears twice, so two cards with different labels lead to the same screen.
     */
    fun render(empresa: Map<String, Any?>, licencia: Map<String, Any?>, dispositivo: String): String {
        // Each entry: target screen, label, icon, background color
        val accesos = listOf(
            listOf("chat", "Chat\nNorneLia", "💬", "#6D28D9"),
            listOf("venta", "Venta\nTouch", "🛒", "#00983A"),
            listOf("series", "Resumen\nde Series", "📊", "#055A1C"),
            listOf("movimientos", "Resumen de\nMovimientos", "🧾", "#7A3E00"),
            listOf("creditos", "Cartera de\nCréditos", "💳", "#0F766E"),
            listOf("monederos", "Monederos\nElectrónicos", "💵", "#1F2937"),
            listOf("facturas", "Reporte de\nFacturas", "🧾", "#4B5563"),
            listOf("bitacora", "Bitácora\nde Movimientos", "📘", "#1565C0"),
            listOf("productos", "Gestión de\nProductos", "📦", "#374151"),
            listOf("mesas", "Mesas / barra", "🍽", "#00983A"),
            listOf("venta", "Continuar mesa / barra", "🍽", "#055A1C")
        )
        // When the result is blank, no img tag is written for the company panel.
        val logo = Imagenes.uri(text(empresa, "logo"))
        // The license note is three newline-separated lines. Only the expiry date has a fallback;
        // a blank plan prints as "Plan: ". The version string is written out here and again in the
        // drawer footer, so both places must change together. Each card's data-json is the JSON
        // object {"pantalla": ...}, escaped with Ui.esc so it fits inside the single-quoted
        // attribute. Only the chat card gets the GRATIS badge.
        return "<section class='home-license'>" + Ui.title("Licencia NorneLia Móvil") +
            Ui.note("ID: $dispositivo") + Ui.note(
                "${if (bool(licencia, "activa")) "Licencia activa" else "Consulta el estado de tu licencia"}\n" +
                "Licencia vence: ${text(licencia, "vence").ifBlank { "Sin fecha disponible" }}\n" +
                "Plan: ${text(licencia, "tipo_plan")}\nVersión 1.0.1"
            ) + Ui.button("Ver licencia", "ir", mapOf("pantalla" to "licencia"), true) + "</section>" +
            "<section class='home-company'>" + (if (logo.isBlank()) "" else "<img src='${Ui.esc(logo)}' alt='Logo de la empresa'>") +
            Ui.title(text(empresa, "empresa")) + Ui.note(text(empresa, "rfc")) + "</section>" +
            "<div class='main-menu'>" + accesos.joinToString("") { (pantalla, titulo, icono, color) ->
                "<button type='button' class='menu-card' style='background:$color' data-action='ir' data-json='${Ui.esc(Json.stringify(mapOf("pantalla" to pantalla)))}'>" +
                    (if (pantalla == "chat") "<span class='free-badge'>GRATIS</span>" else "") +
                    "<span class='menu-icon'>${Ui.esc(icono)}</span><span class='menu-title'>${Ui.esc(titulo)}</span></button>"
            } + "</div>" + navegacion(empresa)
    }

    /**
     * Renders the drawer as a dialog whose id matches the hamburger's aria-controls and whose
     * label is the h2 it contains. The close button carries data-close-home-menu, and the company
     * name is escaped before insertion. Navigation buttons pass a pantalla map, while the update,
     * switch-user and close-app buttons pass no data. The css rule for data-action=cerrarApp
     * colors the close-app button red only if Ui.button writes the action into that attribute.
     */
    private fun navegacion(empresa: Map<String, Any?>): String {
        return "<dialog class='home-drawer' id='home-navigation' aria-labelledby='home-menu-title'>" +
            "<div class='home-drawer-header'><div class='home-brand-mark'>E</div><div><h2 id='home-menu-title'>NorneLia</h2>" +
            "<p>Premium</p></div><button type='button' data-close-home-menu aria-label='Cerrar menú'>✕</button></div>" +
            "<p class='home-drawer-company'>${Ui.esc(text(empresa, "empresa"))}</p>" +
            "<div class='home-drawer-label'>CONFIGURACIÓN</div><div class='home-drawer-links'>" +
            Ui.button("⚙️  Terminal", "ir", mapOf("pantalla" to "terminal"), true) +
            Ui.button("🗄️  Conexiones", "ir", mapOf("pantalla" to "conexiones"), true) +
            Ui.button("🔑  Licencia", "ir", mapOf("pantalla" to "licencia"), true) +
            Ui.button("🔄  Actualizar app", "actualizar", acciones = true) + "</div>" +
            "<div class='home-drawer-label'>SESIÓN</div><div class='home-drawer-links'>" +
            Ui.button("👤  Cambiar usuario", "salir", acciones = true) +
            Ui.button("⏻  Cerrar app", "cerrarApp", acciones = true) + "</div>" +
            "<div class='home-drawer-version'>NorneLia · 1.0.1</div></dialog>"
    }
}
