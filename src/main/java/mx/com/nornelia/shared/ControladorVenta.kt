/*
 * Runs the table and bar sale screens. event() updates the browsing fields (line, model, filter,
 * page, chosen product) or passes sale actions to the repository. mesas() and venta() then render
 * HTML from those fields and from repository reads. The fields persist between calls, so each
 * render reflects the events received before it. Choosing a table clears both the pending
 * authorization and the chosen product. A rejected quantity change that lowers a row is kept in
 * pendiente, so venta() shows a card that resends the same action with a key and, when the new
 * quantity is zero, a reason.
 */
package mx.com.nornelia.shared

/**
 * Mesas y Venta Touch: elige la mesa (0 es la barra), recorre líneas, modelos y productos y lleva la cuenta con
 * [Repositorio]. Un cambio que baja una cantidad y se rechaza queda pendiente para pedir la clave y el motivo.
 */
class ControladorVenta(private val repo: Repositorio) {
    /**
     * Selected catalogue line. 0 means all lines and also hides the model buttons in venta().
     */
    private var linea = 0
    /**
     * Model within the selected line. It is reset to 0 whenever the line changes, so a model never
     * outlives its line.
     */
    private var modelo = 0
    /**
     * Search text, stored trimmed and passed to repo.productos together with the line, model and
     * page.
     */
    private var filtro = ""
    /**
     * 1-based catalogue page. Every line, model or search change resets it to 1, and ventaPagina
     * never lets it drop below 1.
     */
    private var pagina = 1
    /**
     * Code of the product whose add card is shown. Blank means no card; it is cleared after adding
     * and after choosing a table.
     */
    private var elegido = ""
    /**
     * Cart row copied from repo.carrito() plus a "nueva" key with the requested quantity. It is
     * non-null only while a lowering change awaits authorization.
     */
    private var pendiente: Map<String, Any?>? = null

    /** Devuelve la pantalla a la que se va, o nulo para quedarse en la actual. */
    fun event(a: String, p: Map<String, Any?>): String? {
        // Actions not matched here fall through to return null and keep the current screen. Only
        // mesaElegir moves to another screen.
        when (a) {
            "mesaElegir" -> { repo.seleccionarMesa(p.int("mesa")); pendiente = null; elegido = ""; return "venta" }
            "ventaLinea" -> { linea = p.int("linea"); modelo = 0; pagina = 1 }
            "ventaModelo" -> { modelo = p.int("modelo"); pagina = 1 }
            "ventaBuscar" -> { filtro = p.text("filtro").trim(); pagina = 1 }
            "ventaPagina" -> pagina = p.int("pagina", 1).coerceAtLeast(1)
            "ventaProducto" -> elegido = p.text("codigo")
            "ventaAgregar" -> { repo.seleccionarComensal(p.int("comensal", repo.comensal)); repo.agregar(p.text("codigo"), p.text("cantidad"), p.text("nota")); elegido = "" }
            "ventaCantidad" -> try { repo.cambiarPartida(p.long("id"), p.text("cantidad"), p.text("clave"), p.text("motivo")); pendiente = null } catch (e: Exception) {
                // A quantity that cannot be parsed leaves nueva null, so no authorization is kept
                // for it.
                val nueva = runCatching { Decimal.parse(p.text("cantidad")) }.getOrNull()
                // Only a decrease is kept. A row at 3 changed to 1 stores the row plus nueva =
                // "1". A change from 3 to 5, or an id not in the cart, sets pendiente to null.
                pendiente = repo.carrito().firstOrNull { it.long("i") == p.long("id") }?.takeIf { nueva != null && nueva < num(it.text("cantidad")) }?.plus("nueva" to p.text("cantidad"))
                // The exception still propagates after pendiente is updated, so the caller sees
                // the failure while the next venta() render shows the authorization card.
                throw e
            }
            "ventaCancelarCambio" -> pendiente = null
            "ventaNota" -> repo.editarNota(p.long("id"), p.text("nota"))
            "ventaServido" -> repo.marcarServido(p.long("id"), p.bool("servido"))
        }
        return null
    }

    /**
     * The bar button always comes first with mesa 0. The reserved check runs before the free one,
     * so a table flagged both ways reads Reservada.
     */
    fun mesas(): String = Ui.page("Mesas / barra", "Elige la mesa o la barra", Ui.button("🍽 Barra (mostrador)", "mesaElegir", mapOf("mesa" to 0)) +
        repo.mesas().joinToString("") { m ->
            val estado = when { m.bool("reservada") -> "Reservada"; m.bool("libre") -> "Libre"; else -> "Ocupada · ${m.int("minutos")} min" }
            // Free tables get no totals line. The others append one after a newline, which the
            // muted style shows as a separate line.
            val cuenta = if (m.bool("libre")) "" else "\nTotal ${num(m.text("total")).money()} · ${cant(m.text("platillos"))} platillos · ${cant(m.text("por_servir"))} por servir · ${m.int("comensales")} comensales"
            Ui.card(Ui.title("Mesa ${m.int("numeromesa")} · ${m.text("nombre")}") + Ui.note("$estado · ${m.int("numerosillas")} sillas\nMesero: ${m.text("nombre_mesero").ifBlank { "sin asignar" }}$cuenta") +
                Ui.button(if (m.bool("libre")) "Abrir mesa" else "Continuar", "mesaElegir", mapOf("mesa" to m.int("numeromesa"))))
        })

    /** Sin mesa elegida se vende en la barra. */
    fun venta(): String {
        // If no table was chosen yet, the bar (0) is selected before the cart is read.
        if (repo.mesa == null) repo.seleccionarMesa(0)
        val carrito = repo.carrito()
        // The total is the sum of every row's importe, with blank amounts counting as zero.
        val total = carrito.fold(Decimal.ZERO) { s, l -> s + num(l.text("importe")) }
        // The form resends ventaCantidad with the same id and the new quantity as hidden fields,
        // plus the key. A required reason field is added only when the new quantity is zero.
        val autorizar = pendiente?.let { l ->
            Ui.card(Ui.title("Autorizar cambio") + Ui.note("${l.text("descripcion")}: de ${cant(l.text("cantidad"))} a ${cant(l.text("nueva"))}") + Ui.form("ventaCantidad",
                Ui.hidden("id", l.long("i")) + Ui.hidden("cantidad", l.text("nueva")) + Ui.input("clave", "Clave de quien autoriza (vacía: la tuya)", "", "password") +
                    (if (num(l.text("nueva")) == Decimal.ZERO) Ui.input("motivo", "Motivo de cancelación", "", required = true) else ""), "Autorizar") +
                Ui.button("Cancelar", "ventaCancelarCambio", null, true))
        }.orEmpty()
        // The card appears only after ventaProducto picked a code. Diner options run 1 to 12, with
        // the repository's current diner preselected.
        val agregar = elegido.takeIf(String::isNotBlank)?.let { codigo ->
            val pr = repo.producto(codigo)
            Ui.card(foto(repo.foto(codigo)) + Ui.title(pr.text("nombre")) + Ui.note("${num(pr.text("precio")).money()} / ${pr.text("kgmpza")}") + Ui.form("ventaAgregar",
                Ui.hidden("codigo", codigo) + Ui.input("cantidad", "Cantidad", 1, "number", true) + Ui.input("nota", "Nota") +
                    Ui.select("comensal", "Comensal", (1..12).map { "$it" to "Comensal $it" }, "${repo.comensal}"), "Agregar a la cuenta"))
        }.orEmpty()
        // Each row form submits ventaCantidad by default, while its Guardar nota button sends the
        // same fields to ventaNota instead. Quitar sends quantity 0, so a rejected removal goes
        // through the same authorization card, which then asks for a reason.
        val cuenta = Ui.card(Ui.title("Cuenta · ${total.money()}") + if (carrito.isEmpty()) Ui.note("Sin partidas") else Ui.form("comandaEnviar", Ui.input("pin", "Clave del empleado", "", "password"), "Enviar a cocina")) + carrito.joinToString("") { l ->
            val id = l.long("i"); val servido = l.bool("servido")
            Ui.card(Ui.title("${cant(l.text("cantidad"))} ${l.text("unidad")} · ${l.text("descripcion")}") +
                Ui.note("Comensal ${l.int("cliente")} · ${num(l.text("precio")).money()} c/u · ${num(l.text("importe")).money()}${if (servido) " · Servido" else ""}${if (l.bool("comandado")) " · En cocina" else ""}") +
                Ui.form("ventaCantidad", Ui.hidden("id", id) + Ui.input("cantidad", "Cantidad", cant(l.text("cantidad")), "number") + Ui.input("nota", "Nota", l.text("nota")) + Ui.submit("Guardar nota", "ventaNota"), "Cambiar cantidad") +
                Ui.button("Quitar", "ventaCantidad", mapOf("id" to id, "cantidad" to "0"), true) + Ui.button(if (servido) "Marcar por servir" else "Marcar servido", "ventaServido", mapOf("id" to id, "servido" to !servido), true))
        }
        // A page of exactly 24 products is the only signal that another page may exist, which is
        // what shows the next-page button further down.
        val productos = repo.productos(linea, modelo, filtro, pagina)
        val catalogo = Ui.card(Ui.form("ventaBuscar", Ui.input("filtro", "Buscar producto", filtro), "Buscar") +
            Ui.button("Todas las líneas", "ventaLinea", mapOf("linea" to 0), linea != 0) +
            repo.lineas(false).joinToString("") { Ui.button(it.text("nombre"), "ventaLinea", mapOf("linea" to it.int("codigo")), it.int("codigo") != linea) } +
            (if (linea > 0) repo.modelos(linea, false).joinToString("") { Ui.button(it.text("nombre"), "ventaModelo", mapOf("modelo" to it.int("codigo")), it.int("codigo") != modelo) } else "")) +
            productos.joinToString("") { pr ->
                Ui.card(foto(pr.text("foto")) + Ui.title(pr.text("nombre")) + Ui.note("${num(pr.text("precio")).money()} / ${pr.text("kgmpza")}") + Ui.button("Elegir", "ventaProducto", mapOf("codigo" to pr.text("codigo"))))
            } + (if (pagina > 1) Ui.button("← Página ${pagina - 1}", "ventaPagina", mapOf("pagina" to pagina - 1), true) else "") +
            (if (productos.size == 24) Ui.button("Página ${pagina + 1} →", "ventaPagina", mapOf("pagina" to pagina + 1), true) else "")
        // A null table is shown as the bar in the subtitle.
        val mesa = repo.mesa ?: 0
        return Ui.page("Venta Touch", "${if (mesa == 0) "Barra" else "Mesa $mesa"} · Comensal ${repo.comensal} · Total ${total.money()}", autorizar + agregar + cuenta + catalogo)
    }

    /**
     * Returns no markup when Imagenes.uri gives a blank address. Otherwise the escaped address
     * goes inside the product-photo wrapper styled in Ui.
     */
    private fun foto(raw: String) = Imagenes.uri(raw).let { if (it.isBlank()) "" else "<div class='product-photo'><img src='${Ui.esc(it)}' alt=''></div>" }
    /**
     * Blank text counts as zero; any other text is left to Decimal.parse.
     */
    private fun num(v: String) = Decimal.parse(v.ifBlank { "0" })
    /**
     * Trailing zeros are trimmed only from decimal text: "2.500" becomes "2.5", "3.0" becomes "3",
     * "10" stays "10" and blank becomes "0".
     */
    private fun cant(v: String) = v.ifBlank { "0" }.let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it }

    companion object {
        /**
         * The eleven action names handled by event(), one for each branch of its when.
         */
        val acciones = setOf("mesaElegir", "ventaLinea", "ventaModelo", "ventaBuscar", "ventaPagina", "ventaProducto", "ventaAgregar", "ventaCantidad", "ventaCancelarCambio", "ventaNota", "ventaServido")
    }
}
