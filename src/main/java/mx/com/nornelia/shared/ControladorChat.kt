package mx.com.nornelia.shared

/**
 * Chat NorneLia: la conversación de la cuenta de chat del teléfono con la computadora de la caja de esta
 * terminal (su `loginchat`, [Repositorio.destinoCocina]), sus herramientas, y la solicitud de comanda de la
 * cuenta en venta que se le envía. La cuenta (`{"usuario","clave"}`) se guarda en `chat_<perfil>`.
 */
class ControladorChat(private val platform: Plataforma, private val repo: Repositorio, private val perfil: () -> String) {
    private var borrador = ""
    private var archivo: Map<String, Any?>? = null
    /** El panel abierto bajo la conversación: comandos, emojis o imagen. */
    private var herramienta = ""
    private var filas: List<Map<String, Any?>> = emptyList()

    private fun call(op: String, p: Map<String, Any?> = emptyMap()) = platform.call(op, Json.stringify(p))
    private fun cuenta() = runCatching { Json.obj(Json.obj(call("get", mapOf("key" to "chat_${perfil()}"))).text("value")) }.getOrDefault(emptyMap())

    /** El JID propio, con la cuenta guardada ya conectada. */
    private fun propio(): String {
        val c = cuenta()
        require(c.isNotEmpty()) { "Captura tu cuenta en Chat NorneLia" }
        return Json.obj(call("chatConectar", c)).text("jid")
    }

    private fun enviar(texto: String, archivo: Map<String, Any?> = emptyMap()) {
        call("chatEnviar", mapOf("para" to repo.destinoCocina(), "texto" to texto, "localToken" to archivo.text("localToken"), "localUri" to archivo.text("localUri")))
    }

    /** Las herramientas mandan el texto escrito como `texto`: se conserva como borrador. */
    fun event(a: String, p: Map<String, Any?>) {
        if ("texto" in p && a != "chatComando") borrador = p.text("texto")
        when (a) {
            "chatCuenta" -> {
                val c = mapOf("usuario" to p.text("usuario").trim(), "clave" to p.text("clave"))
                call("chatConectar", c)
                call("set", mapOf("key" to "chat_${perfil()}", "value" to Json.stringify(c)))
            }
            "chatEnviar" -> { require(borrador.isNotBlank()) { "Escribe un mensaje" }; enviar(borrador); borrador = "" }
            "chatComandos" -> herramienta = "comandos"
            "chatComando" -> { enviar(p.text("texto")); herramienta = "" }
            "chatEmojis" -> if ("emoji" in p) { borrador += p.text("emoji"); herramienta = "" } else herramienta = "emojis"
            // Sin código pide la lectura; la lectura vuelve aquí con el código.
            "chatEscanear" -> if ("codigo" in p) borrador = listOf(borrador, p.text("codigo")).filter(String::isNotBlank).joinToString(" ") else call("scan", mapOf("purpose" to "chat"))
            "chatImagenOpciones" -> herramienta = "imagen"
            // Sin archivo pide elegirlo; lo elegido vuelve a la misma acción con su token local.
            "chatAdjuntar", "chatFotoSeleccionar" -> { herramienta = ""; if ("localToken" in p) archivo = p else call("chatElegir", mapOf("accion" to a, "source" to p.text("source"))) }
            "chatAdjuntoEnviar" -> {
                val f = archivo ?: error("Elige un archivo")
                val subido = Json.obj(call("chatSubir", mapOf("localToken" to f.text("localToken"), "mime" to f.text("mime"))))
                enviar(ChatContenido.payload(subido.mapValues { it.value ?: "" }, borrador), f)
                archivo = null; borrador = ""
            }
            "chatAdjuntoCancelar" -> archivo = null
            "chatArchivoAbrir" -> {
                val local = filas.firstOrNull { it.text("id") == p.text("messageId") }?.text("localUri").orEmpty()
                call("external", mapOf("url" to local.takeIf { it.startsWith("content://") }.orEmpty().ifBlank { p.text("url") }))
            }
            "chatVaciar" -> call("chatVaciar", mapOf("contacto" to repo.destinoCocina()))
            "chatActualizar", "chatHerramientaCancelar" -> herramienta = ""
        }
    }

    /** Pide a la caja las partidas de la cuenta (por omisión las pendientes) firmadas con la clave del empleado. */
    fun comanda(p: Map<String, Any?>): String {
        repo.confirmarClaveActual(p.text("pin").trim())
        val destino = repo.destinoCocina()
        val solicitud = repo.solicitarComanda(Json.obj(call("uuid")).text("id"), destino, propio(), p.text("modo").ifBlank { "pendientes" }) {
            Json.obj(call("sha256", mapOf("texto" to it))).text("hex")
        }
        call("chatEnviar", mapOf("para" to destino, "texto" to Json.stringify(solicitud)))
        return "Comanda enviada a $destino."
    }

    fun render(): String {
        val cuenta = cuenta()
        val conexion = if (cuenta.isEmpty()) null else runCatching { propio() }
        val owner = conexion?.getOrNull()
            ?: return pagina("Cuenta del chat", Ui.card((conexion?.exceptionOrNull()?.let { Ui.note(it.message) } ?: "") + Ui.form("chatCuenta",
                Ui.input("usuario", "Usuario del chat", cuenta.text("usuario"), required = true) + Ui.input("clave", "Contraseña", "", "password"), "Conectar")))
        val jid = try { repo.destinoCocina() } catch (e: Exception) { return pagina(owner, Ui.card(Ui.note(e.message))) }
        filas = Json.parse(call("chatMensajes", mapOf("contacto" to jid))).rows()
        val panel = when (herramienta) { "comandos" -> ChatUi.comandos(); "emojis" -> emojis(); "imagen" -> ChatUi.imagen(); else -> "" }
        return pagina(owner, ChatUi.conversacion(jid, owner, filas, archivo, borrador).replace("<div id='chat-composer'></div>", "<div id='chat-composer'>$panel</div>"))
    }

    /** Cada emoji de [ChatContenido.emojis], por categoría, va al borrador con `chatEmojis`. */
    private fun emojis() = Ui.card(Ui.title("Emojis") + ChatContenido.emojis.entries.joinToString("") { (categoria, lista) ->
        Ui.note(categoria) + "<div class='chat-tools'>" + lista.split(' ').joinToString("") { Ui.button(it, "chatEmojis", mapOf("emoji" to it)) } + "</div>"
    } + Ui.button("Cancelar", "chatHerramientaCancelar", secondary = true))

    private fun pagina(subtitulo: String, html: String) = Ui.page("Chat NorneLia", subtitulo, html)
        .replace("<body>", "<body class='chat-page'>").replace("<header><h1>", "<header>${Ui.button("←", "atras")}<h1>")

    companion object {
        val acciones = setOf("chatCuenta", "chatEnviar", "chatComandos", "chatComando", "chatEmojis", "chatEscanear", "chatImagenOpciones", "chatAdjuntar",
            "chatFotoSeleccionar", "chatAdjuntoEnviar", "chatAdjuntoCancelar", "chatArchivoAbrir", "chatVaciar", "chatActualizar", "chatHerramientaCancelar")
    }
}
