/*
 * Routes each page action to a handler and then draws whichever screen is current, turning any
 * exception into a notice shown above the page. Navigation state is `pantalla` plus the back stack
 * `previas`. `perfil` holds the id of the connected server; the route and chat modules read it
 * through lambdas, so they see it when it changes. `accion` calls `ejecutar`, which either returns
 * finished HTML (route actions) or null, in which case `pagina` builds the screen from state.
 * Connections, terminal settings, PIN access and the device id are kept through the platform's
 * "get"/"set" key-value calls.
 */
package mx.com.nornelia.shared

/**
 * Convierte cada acción de la página en la siguiente página: conexiones, acceso con PIN, terminal, menú y
 * licencia; las acciones `ruta…` van a [VentasRuta]. El perfil es el id de la conexión elegida.
 */
class Controlador(private val platform: Plataforma) {
    /**
     * Built in dependency order: each module takes the database or repository created just above
     * it.
     */
    val db = Database(platform)
    val repo = Repositorio(db)
    val reportes = Reportes(db)
    val stock = Stock(repo)
    val productos = GestionProductos(repo)
    /**
     * Id of the connected server. It stays empty until `conectar` gets a reply, and it forms the
     * keys `acceso_<perfil>` and `terminal_<perfil>`.
     */
    private var perfil = ""
    /**
     * The lambda reads `perfil` on every call, so the route module always sees the current
     * connection, not the one at construction.
     */
    val ruta = VentasRuta(repo, platform) { perfil }
    val informes = ControladorReportes(platform, repo, reportes)
    val venta = ControladorVenta(repo)
    val fichas = ControladorProductos(repo, productos, stock, platform)
    val chat = ControladorChat(platform, repo) { perfil }
    /**
     * Name of the screen `pagina` will draw; the app starts on the connection list.
     */
    private var pantalla = "conexiones"
    /**
     * Back stack of earlier screens, filled by `ir`, and emptied on connect, login and logout.
     */
    private val previas = ArrayDeque<String>()
    /**
     * The connection being edited. An empty map means a new connection and also changes the
     * password label on the form.
     */
    private var edicion: Map<String, Any?> = emptyMap()
    /**
     * Notice for the current request. It is cleared at the start of `accion` and placed on the
     * page by `conAviso`.
     */
    private var aviso = ""

    /** Lo que devuelve cada lectura de código según para qué se pidió. */
    private val escaneos = mapOf(
        "conexion" to "conexionQrLeida", "ruta" to "rutaCodigoLeido",
        "clienteRutaInicio" to "rutaClienteQrLeido", "clienteRutaCierre" to "rutaClienteQrCierreLeido",
        "producto" to "productoBuscar", "productoNuevo" to "productoNuevoAceptar", "chat" to "chatEscanear",
    )

    /**
     * Every platform operation takes its parameters as a JSON object string and answers with a
     * string.
     */
    private fun call(op: String, p: Map<String, Any?> = emptyMap()) = platform.call(op, Json.stringify(p))
    private fun get(k: String) = Json.obj(call("get", mapOf("key" to k))).text("value")
    private fun set(k: String, v: String) { call("set", mapOf("key" to k, "value" to v)) }
    /**
     * A blank stored value gives an empty list instead of reaching the JSON parser.
     */
    private fun conexiones() = get("conexiones").takeIf(String::isNotBlank)?.let { Json.parse(it).rows() } ?: emptyList()
    /**
     * The platform's uuid is asked for only when nothing is stored, and it is saved right away, so
     * later calls return the same id.
     */
    private fun dispositivo() = get("dispositivo").ifBlank { Json.obj(call("uuid")).text("id").also { set("dispositivo", it) } }
    /**
     * A missing or unparsable license becomes an empty map, which the license screen shows as "no
     * license registered".
     */
    private fun licencia() = runCatching { Json.obj(get("license")) }.getOrDefault(emptyMap())

    /**
     * Returns the full HTML for one action. If `ejecutar` throws, its message becomes the notice
     * and the current screen is drawn. If drawing also throws, both messages go on a minimal page
     * that still offers the connection list and change user.
     */
    fun accion(action: String, json: String): String {
        aviso = ""
        // A null result means the action only changed state, so the page comes from `pagina`.
        val html = try { ejecutar(action, Json.obj(json)) } catch (e: Exception) { aviso = e.message ?: e.toString(); null }
        return html ?: try { pagina() } catch (e: Exception) {
            // Blank messages are dropped and repeats collapse. For example, the same message
            // thrown by both steps shows once.
            aviso = listOf(aviso, e.message ?: e.toString()).filter(String::isNotBlank).distinct().joinToString("\n")
            conAviso(Ui.page("NorneLia", "", Ui.button("Conexiones", "ir", mapOf("pantalla" to "conexiones")) + Ui.button("Cambiar usuario", "salir", null, true)))
        }
    }

    /** Búsqueda en vivo de Ventas en ruta; el error viaja como `{"error"}` para el script de la página. */
    fun buscarRuta(texto: String, linea: Int, clientes: Boolean): String =
        try { ruta.buscar(texto, linea, clientes) } catch (e: Exception) { Json.stringify(mapOf("error" to (e.message ?: "No se pudo buscar"))) }

    /**
     * Returns HTML only for route actions. All other actions change state and return null. Any
     * action not listed needs the `ruta` prefix and a logged-in employee, or it fails with "Acción
     * no disponible".
     */
    private fun ejecutar(a: String, p: Map<String, Any?>): String? {
        // For "escaneado", the scan purpose picks the action to re-enter, carrying only the code.
        // For example, purpose "producto" becomes `productoBuscar` with `codigo`, which opens that
        // product directly. For "atras", the route screen handles its own back step; elsewhere the
        // back stack is popped, and an empty stack finishes the app. "salir" clears the stored PIN
        // for this profile and returns to login, or to the connection list when nothing is
        // connected.
        when (a) {
            "inicio" -> {}
            "escaneado" -> return ejecutar(escaneos[p.text("purpose")] ?: error("Lectura sin destino"), mapOf("codigo" to p.text("codigo")))
            "ir" -> ir(p.text("pantalla"))
            "atras" -> if (pantalla == "ruta") ruta.atras() else previas.removeLastOrNull()?.let { pantalla = it } ?: call("finish")
            "salir" -> { repo.cerrarSesion(); if (perfil.isNotBlank()) set("acceso_$perfil", ""); previas.clear(); pantalla = if (perfil.isBlank()) "conexiones" else "login" }
            "cerrarApp" -> call("finish")
            "actualizar" -> { call("catalogClear"); aviso = "Datos actualizados." }
            "conexionNueva" -> { edicion = emptyMap(); ir("conexion") }
            "conexionEditar" -> { edicion = conexiones().firstOrNull { it.text("id") == p.text("id") } ?: error("Conexión no encontrada"); ir("conexion") }
            "conexionGuardar" -> { guardarConexion(p); pantalla = previas.removeLastOrNull() ?: "conexiones" }
            "conexionBorrar" -> set("conexiones", Json.stringify(conexiones().filterNot { it.text("id") == p.text("id") }))
            "conexionQr" -> call("scan", mapOf("purpose" to "conexion"))
            "conexionQrLeida" -> { guardarConexion(runCatching { Json.obj(p.text("codigo")) }.getOrElse { error("El QR no contiene una conexión") }); aviso = "Conexión agregada desde el QR." }
            "conectar" -> conectar(p.text("id"))
            "entrar" -> entrar(p.text("pin"))
            "terminalGuardar" -> guardarTerminal(p)
            in ControladorReportes.acciones -> informes.accion(a, p)?.let(::ir)
            in ControladorVenta.acciones -> venta.event(a, p)?.let(::ir)
            in ControladorProductos.acciones -> fichas.event(a, p)?.let(::ir)
            in ControladorChat.acciones -> chat.event(a, p)
            "comandaEnviar" -> aviso = chat.comanda(p)
            else -> {
                // Any remaining action reaches the route module only when its name starts with
                // `ruta` and an employee is logged in.
                require(a.startsWith("ruta") && repo.empleado != null) { "Acción no disponible: $a" }
                // Setting `pantalla` first lets later "atras" and redraws stay on the route
                // screen. The module's HTML is returned as is, without passing through `conAviso`.
                pantalla = "ruta"; return ruta.event(a, p)
            }
        }
        // Null tells `accion` to draw the page from the new state.
        return null
    }

    /** Una pantalla sin página en el teléfono deja la actual con el aviso. */
    private fun ir(destino: String) {
        // A destination outside this set keeps the current screen and leaves the back stack
        // untouched.
        if (destino !in setOf("conexiones", "conexion", "terminal", "licencia", "menu", "mesas", "venta", "chat") + ControladorReportes.pantallas + ControladorProductos.pantallas) { aviso = "Esta pantalla no está disponible en el teléfono."; return }
        // Going to the screen on top of the stack pops it, so it behaves like back. Going to the
        // current screen pushes nothing. Anything else pushes the current screen. Example: stack
        // [conexiones] on "menu"; `ir("conexiones")` pops it, leaving an empty stack on
        // "conexiones".
        if (destino == previas.lastOrNull()) previas.removeLast() else if (destino != pantalla) previas.addLast(pantalla)
        pantalla = destino
    }

    /** Un campo de clave vacío conserva la anterior; un id vacío es una conexión nueva. */
    private fun guardarConexion(p: Map<String, Any?>) {
        val todas = conexiones()
        // A blank id asks the platform for a new uuid, so the entry is added rather than replaced.
        val id = p.text("id").ifBlank { Json.obj(call("uuid")).text("id") }
        val previa = todas.firstOrNull { it.text("id") == id }
        // Fields are normalised: type defaults to mysql and port to 3306, and a non-numeric group
        // becomes null. Only a fully empty password keeps the previous one. The map then replaces
        // the entry with the same id, or is appended.
        val c = mapOf(
            "id" to id, "tipo" to p.text("tipo").ifBlank { "mysql" }, "host" to p.text("host").trim(), "puerto" to p.int("puerto", 3306),
            "baseDatos" to p.text("baseDatos").trim(), "usuario" to p.text("usuario").trim(),
            "clave" to p.text("clave").ifEmpty { previa?.text("clave").orEmpty() }, "grupo" to p.text("grupo").trim().toIntOrNull(),
        )
        set("conexiones", Json.stringify(if (previa == null) todas + c else todas.map { if (it.text("id") == id) c else it }))
    }

    /** Un intento fallido deja la sesión cerrada, como el servidor que se detuvo; la plataforma da el motivo. */
    private fun conectar(id: String) {
        // Fails with "Selecciona una conexión" when the id is not in the stored list.
        val c = conexiones().firstOrNull { it.text("id") == id } ?: error("Selecciona una conexión")
        // The session and profile are cleared before trying. If the platform call below throws,
        // `perfil` stays empty and `pagina` falls back to the connection list.
        repo.cerrarSesion(); perfil = ""
        val r = Json.obj(call("conectar", c))
        // `perfil` is set only once the platform has answered.
        perfil = id
        val t = get("terminal_$id").takeIf(String::isNotBlank)?.let(Json::obj)
        // With no saved terminal the defaults are used; a saved one fills each missing field with
        // 1.
        repo.terminal = if (t == null) Terminal() else Terminal(t.int("empresa", 1), t.int("bodega", 1), t.int("caja", 1), t.int("serie", 1))
        set("ruta_configuracion", Json.stringify(c))
        // A new connection starts with an empty history on the PIN screen.
        previas.clear(); pantalla = "login"
        // An "offline" reply still counts as connected, and the platform's error text is appended
        // to the notice.
        if (r.bool("offline")) aviso = "Sin conexión con el servidor: trabajarás con los datos descargados.\n${r.text("error")}"
    }

    private fun entrar(pin: String) {
        // A PIN only makes sense against a connected server.
        require(perfil.isNotBlank()) { "Conecta un servidor primero" }
        // If the repository rejects the PIN, it throws here and nothing is stored.
        repo.entrar(pin.trim())
        set("acceso_$perfil", Json.stringify(mapOf("pin" to pin.trim())))
        // Login starts a fresh history. A connection of type "ruta" opens and prepares the route
        // screen; any other type goes to the menu.
        previas.clear()
        if (conexiones().firstOrNull { it.text("id") == perfil }?.text("tipo") == "ruta") { pantalla = "ruta"; ruta.inicio(); ruta.prepararJornada() } else pantalla = "menu"
    }

    /** Una bodega o caja en 0 (oculta por la página al cambiar de empresa o bodega) toma la primera que haya. */
    private fun guardarTerminal(p: Map<String, Any?>) {
        // A missing `empresa` keeps the current one, and a missing `serie` keeps the current
        // series.
        val empresa = p.int("empresa", repo.terminal.empresa)
        // Example: empresa 2 with bodegas 5 and 7 and a posted bodega 0 gives 5. A company with no
        // bodegas gives 1.
        val bodega = p.int("bodega").takeIf { it > 0 } ?: repo.bodegas().firstOrNull { it.int("idempresa") == empresa }?.int("idbodega") ?: 1
        repo.terminal = Terminal(empresa, bodega, p.int("caja"), p.int("serie", repo.terminal.serie))
        // A caja of 0 or less takes the first caja returned by the repository, or 1 when there is
        // none.
        if (repo.terminal.caja <= 0) repo.terminal = repo.terminal.copy(caja = repo.cajas().firstOrNull()?.int("nocaja") ?: 1)
        set("terminal_$perfil", Json.stringify(repo.terminal.json()))
        aviso = "Terminal guardada."
    }

    private fun pagina(): String {
        // These screens need a logged-in employee. Without one the user is sent to login, or to
        // the connection list when no server is connected.
        if (pantalla in setOf("menu", "terminal", "ruta", "mesas", "venta") + ControladorReportes.pantallas + ControladorProductos.pantallas && repo.empleado == null) pantalla = if (perfil.isBlank()) "conexiones" else "login"
        if (pantalla == "ruta") return conAviso(ruta.render())
        // The terminal is read once and shared by the menu subtitle and the terminal form.
        val t = repo.terminal
        return conAviso(when (pantalla) {
            in ControladorReportes.pantallas -> informes.pagina(pantalla)
            in ControladorProductos.pantallas -> fichas.pagina(pantalla)
            "chat" -> chat.render()
            "conexion" -> Ui.page("Conexión", "Servidor de la tienda", Ui.card(Ui.form("conexionGuardar",
                Ui.hidden("id", edicion.text("id")) + Ui.select("tipo", "Uso", listOf("mysql" to "Punto de venta", "ruta" to "Ventas en ruta"), edicion.text("tipo", "mysql")) +
                    Ui.input("host", "Servidor (nombre o IP)", edicion.text("host"), required = true) + Ui.input("puerto", "Puerto", edicion.int("puerto", 3306), "number") +
                    Ui.input("baseDatos", "Base de datos", edicion.text("baseDatos"), required = true) + Ui.input("usuario", "Usuario", edicion.text("usuario"), required = true) +
                    Ui.input("clave", if (edicion.isEmpty()) "Contraseña" else "Contraseña (vacía conserva la actual)", "", "password") +
                    Ui.input("grupo", "Grupo (opcional)", edicion.text("grupo"), "number"), "Guardar conexión")))
            "login" -> {
                // If the profile is no longer among the stored connections, the header shows blank
                // host and database.
                val c = conexiones().firstOrNull { it.text("id") == perfil }.orEmpty()
                Ui.page("NorneLia", "${c.text("host")} · ${c.text("baseDatos")}", Ui.card(Ui.title("Iniciar sesión") +
                    Ui.form("entrar", Ui.input("pin", "Clave del empleado", "", "password", true), "Entrar")) +
                    Ui.button("Conexiones", "ir", mapOf("pantalla" to "conexiones"), true))
            }
            "menu" -> MenuPrincipalUi.pagina("NorneLia", "${repo.empleado?.nombre} · Bodega ${t.bodega} · Caja ${t.caja}", MenuPrincipalUi.render(repo.datosEmpresa(), licencia(), dispositivo()))
            "terminal" -> {
                // Each bodega option carries `data-empresa` for the page script to filter. It is
                // selected only when both its company and its bodega match the terminal.
                val bodegas = repo.bodegas().joinToString("") {
                    "<option data-empresa='${it.int("idempresa")}' value='${it.int("idbodega")}'${if (it.int("idempresa") == t.empresa && it.int("idbodega") == t.bodega) " selected" else ""}>${Ui.esc(it.text("nombrebodega"))}</option>"
                }
                // Caja options carry the terminal's current empresa and bodega, not values from
                // each row.
                val cajas = repo.cajas().joinToString("") {
                    "<option data-empresa='${t.empresa}' data-bodega='${t.bodega}' value='${it.int("nocaja")}'${if (it.int("nocaja") == t.caja) " selected" else ""}>Caja ${it.int("nocaja")}</option>"
                }
                // The form posts `terminalGuardar`, where a bodega or caja of 0 is replaced as
                // described there.
                Ui.page("Terminal", "Empresa, bodega, caja y serie", Ui.card(Ui.form("terminalGuardar",
                    Ui.select("empresa", "Empresa", repo.empresas().map { it.text("id") to it.text("empresa") }, "${t.empresa}") +
                        "<label>Bodega<select name='bodega'>$bodegas</select></label><label>Caja<select name='caja'>$cajas</select></label>" +
                        Ui.select("serie", "Serie", repo.series().map { it.text("id") to it.text("descripcion") }, "${t.serie}"), "Guardar terminal")))
            }
            "mesas" -> venta.mesas()
            "venta" -> venta.venta()
            "licencia" -> {
                // The license is read again on each visit, so a stored change shows without
                // reconnecting.
                val l = licencia()
                Ui.page("Licencia", "NorneLia Móvil", Ui.card(Ui.title("ID del dispositivo") + Ui.note(dispositivo())) + Ui.card(Ui.title("Licencia") +
                    Ui.note(if (l.isEmpty()) "Sin licencia registrada en este teléfono." else "Estado: ${if (l.bool("activa")) "activa" else "inactiva"}\nVence: ${l.text("vence")}\nPlan: ${l.text("tipo_plan")}")))
            }
            else -> Ui.page("Conexiones", "Servidores de la tienda", conexiones().joinToString("") { c ->
                val id = mapOf("id" to c.text("id"))
                // One card per stored connection. The one whose id equals `perfil` is marked
                // "Conectada", and each button sends that connection's id.
                Ui.card(Ui.title("${c.text("host")} · ${c.text("baseDatos")}") +
                    Ui.note("${if (c.text("tipo") == "ruta") "Ventas en ruta" else "Punto de venta"} · ${c.text("usuario")} · puerto ${c.int("puerto", 3306)}${if (c.text("id") == perfil) "\nConectada" else ""}") +
                    Ui.button("Conectar", "conectar", id) + Ui.button("Editar", "conexionEditar", id, true) + Ui.button("Borrar", "conexionBorrar", id, true))
            } + Ui.button("＋ Nueva conexión", "conexionNueva") + Ui.button("📷 Leer QR de conexión", "conexionQr", null, true))
        })
    }

    /** El aviso va al principio del contenido, tras la navegación que pone [Ui.page]. */
    private fun conAviso(html: String) = if (aviso.isBlank()) html else html.replaceFirst("</nav>", "</nav>" + Ui.card(Ui.note(aviso)))
}
