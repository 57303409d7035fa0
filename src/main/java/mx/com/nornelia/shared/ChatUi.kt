/*
 * Builds the chat screen as HTML strings: a stylesheet, the message bubbles, the conversation
 * frame with its composer form, and two tool cards for chat commands and image source.
 * `conversacion` calls `mensajes` for the message list and puts the escaped `jid` and `owner` on
 * that list as data attributes. Each message row is a map read by key ("propio", "cuerpo",
 * "localToken", "localUri", "id", "fecha", "estado"). Every control is a `Ui` button or submit
 * carrying an action name such as `chatEnviar` or `chatComando`, and those names are what tie the
 * markup to the handling code.
 */
package mx.com.nornelia.shared

object ChatUi {
    /**
     * The class names here must match those emitted below. The rules hide the page's nav, make
     * room for a back button with data-action=atras in the header, and keep the contact header
     * stuck to the top and the composer form stuck to the bottom.
     */
    const val css = ".chat-page>main>nav{display:none}.chat-page>header{padding-left:56px}.chat-page>header>button[data-action=atras]{position:absolute;left:10px;top:12px;width:36px;padding:0;margin:0;background:transparent;font-size:30px}.chat-conversation{border:1px solid #d9e6e2;border-radius:18px;overflow:hidden;background:#eef4f0}.chat-contact-header{display:flex;align-items:center;gap:12px;padding:14px;background:white;border-bottom:1px solid #d9e6e2;position:sticky;top:0;z-index:1}.chat-contact-header>div{flex:1;min-width:0;overflow-wrap:anywhere}.chat-contact-header p{margin:4px 0 0;font-size:12px;color:#607d70}.chat-contact-header button{margin:0;background:transparent;color:#1d7a68;padding:8px}.chat-avatar{display:grid;place-items:center;border-radius:50%;background:#e4efea;width:42px;height:42px;font-size:24px;flex-shrink:0}.chat-message-list{padding:12px;min-height:35vh}.chat-message-row{display:flex;padding:4px 0}.chat-own{justify-content:flex-end}.chat-bubble{max-width:min(85%,360px);padding:9px 12px;border-radius:16px;background:white;box-shadow:0 1px 2px #0001;overflow-wrap:anywhere;min-width:70px}.chat-own .chat-bubble{background:#d9fdd3;border-bottom-right-radius:4px}.chat-incoming .chat-bubble{border-bottom-left-radius:4px}.chat-bubble .muted{font-size:15px;color:#1f302a;margin:0 0 5px;white-space:pre-wrap}.chat-message-meta{display:block;font-size:10px;text-align:right;color:#6c8076;margin-top:4px}.chat-bubble button{font-size:12px;padding:7px;min-height:34px;margin:5px 0;background:#e4ece9;color:#1d7a68}.chat-composer-form{position:sticky;bottom:0;padding:10px;background:white;border-top:1px solid #d9e6e2;margin:0}.chat-send-row{display:flex;align-items:end;gap:8px}.chat-send-row textarea{flex:1;min-width:0;border-radius:18px;resize:vertical;margin:0;background:#f5f8f6;min-height:50px;font-size:16px}.chat-send-row>button{width:50px;height:50px;margin:0;border-radius:50%;background:#1d7a68;font-size:24px;flex-shrink:0;padding:0}.chat-tools{display:flex;flex-wrap:wrap;gap:5px;margin-top:8px}.chat-tools button{background:#f2f7f4;color:#1d7a68;font-size:12px;min-height:38px;padding:7px;margin:0;flex:1;white-space:nowrap}.chat-attachment-preview{padding:8px;margin-top:8px;background:#f1f8e9;border-radius:10px;font-size:12px}.chat-attachment-preview button{font-size:12px;padding:6px;margin:4px}.chat-diagnostics{white-space:pre-wrap;overflow-wrap:anywhere;background:#18251e;color:#d2eadb;padding:14px;border-radius:12px;font-size:12px;max-height:55vh;overflow:auto}"
    /**
     * Each row becomes one flex row: when "propio" is true the row is right-aligned with a green
     * bubble (`chat-own`), otherwise it is `chat-incoming`. The body comes from
     * `ChatContenido.render`, and the date and state are escaped and joined by " · ". An empty
     * list yields an empty string.
     */
    fun mensajes(rows: List<Map<String, Any?>>, jid: String) = rows.joinToString("") { r ->
        val own = bool(r, "propio")
        "<div class='chat-message-row ${if (own) "chat-own" else "chat-incoming"}'><article class='chat-bubble'>" + ChatContenido.render(text(r, "cuerpo"), text(r, "localToken"), text(r, "localUri"), text(r, "id")) + "<small class='chat-message-meta'>" + Ui.esc(text(r, "fecha")) + " · " + Ui.esc(text(r, "estado")) + "</small></article></div>"
    }
    /**
     * When `file` is present, the form's action becomes `chatAdjuntoEnviar`, so the round send
     * button sends the attachment rather than the text. A preview strip with the file's name and
     * "tamano" size offers explicit send and remove buttons. The draft is escaped inside the
     * textarea so typed text survives a re-render.
     */
    fun conversacion(jid: String, owner: String, rows: List<Map<String, Any?>>, file: Map<String, Any?>?, draft: String): String {
        // `orEmpty` turns the null case into "", so no preview markup appears without a file.
        val preview = file?.let {
            "<div class='chat-attachment-preview'>📎 ${Ui.esc(text(it, "nombre"))} · ${long(it, "tamano")} bytes ${Ui.submit("Enviar archivo", "chatAdjuntoEnviar")}${Ui.submit("Quitar", "chatAdjuntoCancelar")}</div>"
        }.orEmpty()
        // The status paragraph always starts with the fixed text "Conectado", and the
        // `chat-composer` div is emitted empty; both carry ids.
        return "<section class='chat-conversation'><div class='chat-contact-header'><span class='chat-avatar'>👤</span><div><b>${Ui.esc(jid)}</b><p id='chat-status'>Conectado</p></div>${Ui.button("🗑️", "chatVaciar", secondary = true)}</div><div class='chat-message-list' data-chat-jid='${Ui.esc(jid)}' data-chat-owner='${Ui.esc(owner)}'>${mensajes(rows, jid)}</div><div id='chat-composer'></div><form class='chat-composer-form' data-action='${if (file != null) "chatAdjuntoEnviar" else "chatEnviar"}'><div class='chat-send-row'><label class='sr-only' for='chat-message-input'>Mensaje</label><textarea id='chat-message-input' name='texto' rows='2' placeholder='Escribe un mensaje'>${Ui.esc(draft)}</textarea><button type='submit' aria-label='Enviar mensaje'>➤</button></div>$preview<div class='chat-tools'>${Ui.submit("😊", "chatEmojis")}${Ui.submit("⌘ Comandos", "chatComandos")}${Ui.submit("▥ Escanear", "chatEscanear")}${Ui.submit("📎 Adjuntar", "chatAdjuntar")}${Ui.submit("📷 Foto", "chatImagenOpciones")}</div></form>${Ui.button("↻ Actualizar conversación", "chatActualizar", secondary = true)}</section>"
    }
    /**
     * Each command button sends the `chatComando` action with a `texto` parameter, "#mc" to enter
     * the checker mode and "#mc-" to leave it.
     */
    fun comandos() = Ui.card(Ui.title("Comandos del chat") + Ui.note("Toca un comando para enviarlo inmediatamente al contacto actual.")
        + Ui.title("🔎 Activar modo checador") + Ui.note("Permite consultar productos escribiendo códigos o buscando por descripción.") + Ui.button("Usar #mc", "chatComando", mapOf("texto" to "#mc"))
        + Ui.title("⛔ Salir del modo checador") + Ui.note("Finaliza las consultas de productos y vuelve al chat normal.") + Ui.button("Usar #mc-", "chatComando", mapOf("texto" to "#mc-")))
    /**
     * Both picture buttons share the `chatFotoSeleccionar` action, and only the `source` parameter
     * ("camera" or "gallery") tells them apart.
     */
    fun imagen() = Ui.card(Ui.title("Imagen") + Ui.button("📷 Tomar fotografía", "chatFotoSeleccionar", mapOf("source" to "camera")) + Ui.button("🖼️ Elegir de galería", "chatFotoSeleccionar", mapOf("source" to "gallery"), true) + Ui.button("Cancelar", "chatHerramientaCancelar", secondary = true))
}
