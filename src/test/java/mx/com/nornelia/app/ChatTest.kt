/*
 * Drives the app's chat screen through the same bridge actions the page uses, while a second Smack
 * connection, logged in as the cashier account, receives and sends real messages on the stub XMPP
 * server. Each test runs after arrancar, which trusts the server certificate, logs the cashier in
 * and opens the app, and before cerrar, which tears both down. The chat helper sets up login, the
 * terminal and the chat account in that order. Then llega drains the shared recibidos queue and
 * matches on text, so messages left from earlier sends or runs are skipped rather than assumed
 * absent.
 */
package mx.com.nornelia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.sql.DriverManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.jivesoftware.smack.filter.MessageWithBodiesFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Chat NorneLia contra el Prosody de stubs/prosody.sh: el teléfono es mesero@chat.example y la caja, caja1@chat.example. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The same certificate file serves two roles: it is passed to the app as its chat CA, and it
     * is loaded into the cashier connection's trust store.
     */
    private val cert = "/etc/prosody/certs/chat.example.crt"
    private lateinit var app: ActivityController<MainActivity>
    private val a get() = app.get()
    private lateinit var caja: XMPPTCPConnection
    /**
     * Filled from Smack's listener thread and drained by llega on the test thread, so it has to be
     * a blocking, thread-safe queue.
     */
    private val recibidos = LinkedBlockingQueue<Message>()

    @Before fun arrancar() {
        // Both properties are set before abrirApp at the end of this method, so they are already
        // in place when the Activity starts.
        System.setProperty("nornelia.chat.host", "127.0.0.2"); System.setProperty("nornelia.chat.ca", cert)
        // The keystore lives in memory and holds only this one certificate, so the cashier
        // connection trusts the stub server's certificate and nothing else.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("c", File(cert).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }) }
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers[0] as X509TrustManager
        // The resource has a nanoTime suffix so each run opens a distinct session of the same
        // account.
        caja = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("chat.example").setHostAddress(InetAddress.getByName("127.0.0.2"))
            .setUsernameAndPassword("caja1", "caja123").setResource("pc${System.nanoTime()}").setCustomX509TrustManager(tm).build())
        // The listener is registered before connect and login, so no message that arrives right
        // after login is lost; only messages with a body are queued.
        caja.addSyncStanzaListener({ recibidos.add(it as Message) }, MessageWithBodiesFilter.INSTANCE)
        caja.connect().login()
        app = abrirApp()
    }

    /**
     * Tears down in reverse order of arrancar: first the Activity's lifecycle, then the cashier
     * connection.
     */
    @After fun cerrar() { app.pause().stop().destroy(); caja.disconnect() }

    private fun send(action: String, json: String = "{}") = a.send(action, json)
    /**
     * Only caja 2 selects bodega 2; any other number, for example caja 3, uses bodega 1. Returns
     * the page shown after the chat account is submitted.
     */
    private fun chat(caja: Int = 1, clave: String = "mesero123"): String {
        a.entrarTienda()
        send("terminalGuardar", """{"empresa":"1","bodega":"${if (caja == 2) 2 else 1}","caja":"$caja","serie":"1"}""")
        contiene(send("ir", """{"pantalla":"chat"}"""), "Usuario del chat")
        return send("chatCuenta", """{"usuario":"mesero","clave":"$clave"}""")
    }
    /** El siguiente mensaje a caja1 con ese texto (los guardados de corridas previas se saltan). */
    private fun llega(texto: String): Message {
        // Each poll waits up to 10 seconds, so the helper fails only after 10 seconds with no
        // message at all. A stream of unrelated messages keeps resetting that wait.
        while (true) { val m = recibidos.poll(10, TimeUnit.SECONDS) ?: error("No llegó «$texto» a caja1"); if (texto in m.body) return m }
    }
    /**
     * Counts the rendered message rows by their class prefix, so an empty conversation gives 0.
     */
    private fun filas(html: String) = Regex("class='chat-message-row ").findAll(html).count()

    @Test fun enviaUnMensajeYLoVeEnLaConversacion() {
        contiene(chat(), "caja1@chat.example", "data-chat-owner='mesero@chat.example'")
        val texto = "Hola caja ${System.nanoTime()}"
        contiene(send("chatEnviar", JSONObject().put("texto", texto).toString()), "chat-own", texto, "enviado")
        assertEquals("mesero@chat.example", llega(texto).from.asBareJid().toString())
    }

    @Test fun laRespuestaDeOtraCuentaApareceAlActualizar() {
        chat()
        val texto = "Respuesta ${System.nanoTime()}"
        // Sent from the cashier side straight to the phone's bare JID, so the app can only show it
        // after it fetches new messages.
        caja.sendStanza(caja.stanzaFactory.buildMessageStanza().to(JidCreate.entityBareFrom("mesero@chat.example")).ofType(Message.Type.chat).setBody(texto).build())
        val fin = System.currentTimeMillis() + 10_000
        // Calls chatActualizar every 200 ms until the text appears or 10 seconds pass. The check
        // that follows reports the failure if it timed out.
        while (texto !in send("chatActualizar") && System.currentTimeMillis() < fin) Thread.sleep(200)
        contiene(a.html(), "chat-incoming", texto, "recibido")
    }

    @Test fun enviaElComandoDelModoChecador() {
        chat()
        contiene(send("chatComandos", """{"texto":"borrador"}"""), "Usar #mc", "Usar #mc-")
        contiene(send("chatComando", """{"texto":"#mc"}"""), ">#mc<", ">borrador</textarea>")
        assertEquals("#mc", llega("#mc").body)
    }

    @Test fun enviaUnaFotoQueSeVeComoImagenConSuBotonParaAbrirla() {
        chat()
        contiene(send("chatImagenOpciones"), "Elegir de galería")
        send("chatFotoSeleccionar", """{"source":"gallery"}""")
        val eleccion = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, eleccion.intent.action)
        // 8 leading bytes plus 64 zero bytes make the 72 bytes that the attachment preview is
        // expected to show.
        val foto = File.createTempFile("ticket", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 13, 10, 26, 10) + ByteArray(64)) }
        // Delivers the picker result as the system would. Idling the main looper then lets the app
        // finish handling it before the page is read.
        shadowOf(a).receiveResult(eleccion.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        shadowOf(Looper.getMainLooper()).idle()
        contiene(a.html(), foto.name, "72 bytes", "chatAdjuntoEnviar")
        val pagina = send("chatAdjuntoEnviar", """{"texto":"Ticket"}""")
        contiene(pagina, "<img", "src='https://127.0.0.2:5281/file_share/", "Abrir / descargar")
        // The shared file URL is taken from the img tag, and the same URL must appear in the JSON
        // body that reaches the cashier.
        val url = Regex("src='(https://[^']+)'").find(pagina)!!.groupValues[1]
        assertEquals("imagen", JSONObject(llega(url).body).getString("Tipo"))
        // The button's data-json is HTML-escaped in the page, so &quot; is turned back into quotes
        // before it is sent as an action.
        val boton = Regex("data-action='chatArchivoAbrir' data-json='([^']+)'").find(pagina)!!.groupValues[1].replace("&quot;", "\"")
        send("chatArchivoAbrir", boton)
        assertEquals(url, shadowOf(a).nextStartedActivity.data.toString())
    }

    @Test fun vaciarBorraLaConversacion() {
        chat()
        assertEquals(1, filas(send("chatEnviar", """{"texto":"para borrar"}""")))
        assertEquals(0, filas(send("chatVaciar")))
    }

    @Test fun laSolicitudDeComandaLlegaFirmadaALaCaja() {
        val db = DriverManager.getConnection("jdbc:mariadb://127.0.0.2:3306/nornelia", "nornelia", "nornelia123")
        // Asks the driver for generated keys so the new row's id can be read back and deleted in
        // the finally block, even if the test fails.
        val id = db.prepareStatement("INSERT INTO ventastemp(codigo,descripcion,cantidad,nocaja,formulario,numeroalmacen,idempresa,comandado) VALUES('00100','COCA COLA 600 ML',1,3,0,1,1,0)", 1)
            .apply { executeUpdate() }.generatedKeys.use { it.next(); it.getLong(1) }
        try {
            chat(caja = 3)
            contiene(send("ir", """{"pantalla":"venta"}"""), "COCA COLA 600 ML", "data-action='comandaEnviar'")
            contiene(send("comandaEnviar", """{"pin":""}"""), "Comanda enviada a caja1@chat.example")
            val s = JSONObject(llega("\"firma\"").body)
            assertEquals("mesero@chat.example" to "caja1@chat.example", s.getString("remitente") to s.getString("destino"))
            // Rebuilds the expected signed string as colon-joined fields: PIN, request id, sender,
            // recipient, the numeric ids, the creation time taken from the message itself, and the
            // literal pendientes.
            val base = listOf("1234", s.getString("id"), "mesero@chat.example", "caja1@chat.example", 1, 1, 3, 0, 1, s.getLong("creado"), "pendientes").joinToString(":")
            // The digest is written as two lowercase hex digits per byte, so the expected
            // signature is 64 characters long.
            assertEquals(MessageDigest.getInstance("SHA-256").digest(base.toByteArray()).joinToString("") { "%02x".format(it) }, s.getString("firma"))
        } finally { db.use { it.prepareStatement("DELETE FROM ventastemp WHERE id=$id").executeUpdate() } }
    }

    @Test fun unaCajaSinLoginchatDaElMotivo() {
        // The same reason must appear both when opening the chat and when trying to send an order.
        contiene(chat(caja = 2), "Conecta el chat de la computadora de esta caja para registrar su usuario")
        contiene(send("comandaEnviar", """{"pin":"1234"}"""), "Conecta el chat de la computadora de esta caja para registrar su usuario")
    }

    @Test fun unaClaveEquivocadaDelChatDiceElMotivoYVuelveAPedirla() {
        contiene(chat(clave = "otra"), "No se pudo conectar al chat", "Usuario del chat")
        // After a failed login with the wrong key, the stored chat credentials are left empty.
        assertEquals("", SecureStore(a).get("chat_tienda"))
    }
}
