package mx.com.nornelia.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.jivesoftware.smack.filter.MessageWithBodiesFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager
import org.json.JSONArray
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate

/**
 * The chat account's XMPP connection (Smack) on the domain chat.example, and its messages kept on the
 * phone per contact. The setting `nornelia.chat.host` is the server's address to connect to (else the
 * domain's own); `nornelia.chat.ca` is a PEM certificate trusted for the server's TLS and uploads.
 */
class ChatXmpp(context: Context) : SQLiteOpenHelper(context, "chat.db", null, 1), Closeable {
    private var conexion: XMPPTCPConnection? = null
    private val confianza: X509TrustManager? by lazy {
        System.getProperty("nornelia.chat.ca")?.takeIf(String::isNotBlank)?.let { pem ->
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            FileInputStream(pem).use { ks.setCertificateEntry("chat", CertificateFactory.getInstance("X.509").generateCertificate(it)) }
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE mensajes(n INTEGER PRIMARY KEY AUTOINCREMENT,cuenta TEXT NOT NULL,contacto TEXT NOT NULL,id TEXT NOT NULL,propio INTEGER NOT NULL,cuerpo TEXT NOT NULL,fecha TEXT NOT NULL,estado TEXT NOT NULL,localToken TEXT NOT NULL DEFAULT '',localUri TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE INDEX conversacion ON mensajes(cuenta,contacto)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** The bare JID of the account logged in, or "". */
    val jid: String get() = conexion?.takeIf { it.isAuthenticated }?.user?.asBareJid()?.toString().orEmpty()

    /** Logs in as usuario (its local part on chat.example) unless that account is already logged in. */
    @Synchronized fun conectar(usuario: String, clave: String): String {
        val local = usuario.trim().lowercase().substringBefore('@')
        require(local.isNotBlank()) { "Captura el usuario del chat" }
        if (jid == "$local@$DOMINIO") return jid
        conexion?.disconnect(); conexion = null
        val cfg = XMPPTCPConnectionConfiguration.builder().setXmppDomain(DOMINIO).setUsernameAndPassword(local, clave).setResource("movil")
            .apply { System.getProperty("nornelia.chat.host")?.takeIf(String::isNotBlank)?.let { setHostAddress(InetAddress.getByName(it)) } }
            .apply { confianza?.let { setCustomX509TrustManager(it) } }.build()
        val c = XMPPTCPConnection(cfg)
        // Registered before login, so the messages the server kept while offline are stored too.
        c.addSyncStanzaListener({ s ->
            val m = s as Message
            guardar("$local@$DOMINIO", m.from.asBareJid().toString(), m.stanzaId ?: UUID.randomUUID().toString(), false, m.body, "recibido")
        }, MessageWithBodiesFilter.INSTANCE)
        try { c.connect().login() } catch (e: Exception) { c.disconnect(); throw IllegalStateException("No se pudo conectar al chat: ${e.message}", e) }
        conexion = c
        return jid
    }

    private fun conectada() = conexion?.takeIf { it.isAuthenticated } ?: error("Conecta el chat primero")

    /** Sends texto as a chat message and keeps it as the account's own row; returns its id. */
    fun enviar(para: String, texto: String, localToken: String, localUri: String): String {
        val c = conectada()
        val m = c.stanzaFactory.buildMessageStanza().to(JidCreate.entityBareFrom(para)).ofType(Message.Type.chat).setBody(texto).build()
        c.sendStanza(m)
        guardar(jid, para, m.stanzaId, true, texto, "enviado", localToken, localUri)
        return m.stanzaId
    }

    /** Uploads the file through the server's HTTP upload (XEP-0363); the link to give out. */
    fun subir(archivo: File): String {
        val up = HttpFileUploadManager.getInstanceFor(conectada())
        confianza?.let { t -> up.setTlsContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(t), null) }) }
        if (!up.isUploadServiceDiscovered) up.discoverUploadService()
        return up.uploadFile(archivo).toString()
    }

    private fun guardar(cuenta: String, contacto: String, id: String, propio: Boolean, cuerpo: String, estado: String, localToken: String = "", localUri: String = "") {
        writableDatabase.insert("mensajes", null, ContentValues().apply {
            put("cuenta", cuenta); put("contacto", contacto.lowercase()); put("id", id); put("propio", if (propio) 1 else 0); put("cuerpo", cuerpo)
            put("fecha", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))); put("estado", estado)
            put("localToken", localToken); put("localUri", localUri)
        })
    }

    /** The conversation of the logged account with contacto, oldest first. */
    fun mensajes(contacto: String): JSONArray = readableDatabase.rawQuery(
        "SELECT id,propio,cuerpo,fecha,estado,localToken,localUri FROM mensajes WHERE cuenta=? AND contacto=? ORDER BY n", arrayOf(jid, contacto.lowercase())
    ).use { c ->
        JSONArray().apply {
            while (c.moveToNext()) put(JSONObject().put("id", c.getString(0)).put("propio", c.getInt(1) == 1).put("cuerpo", c.getString(2))
                .put("fecha", c.getString(3)).put("estado", c.getString(4)).put("localToken", c.getString(5)).put("localUri", c.getString(6)))
        }
    }

    fun vaciar(contacto: String) { writableDatabase.delete("mensajes", "cuenta=? AND contacto=?", arrayOf(jid, contacto.lowercase())) }

    override fun close() { conexion?.disconnect(); conexion = null; super.close() }

    private companion object { const val DOMINIO = "chat.example" }
}
