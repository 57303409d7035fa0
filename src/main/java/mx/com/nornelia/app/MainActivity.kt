package mx.com.nornelia.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import mx.com.nornelia.shared.Controlador
import org.json.JSONObject

/** Una sola WebView con la página del [Controlador]; la página le habla por la interfaz JS `NorneLia`. */
class MainActivity : Activity() {
    lateinit var web: WebView
        private set
    lateinit var plataforma: PlataformaAndroid
        private set
    private lateinit var controlador: Controlador
    /** Las acciones llegan a la red, así que corren fuera del hilo de la interfaz; las pruebas ponen uno directo. */
    var trabajo: Executor = Executors.newSingleThreadExecutor()
    /** Para qué se pidió la lectura de código en curso. */
    private var escaneo = ""

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        plataforma = PlataformaAndroid(this)
        controlador = Controlador(plataforma)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(Puente(), "NorneLia")
        setContentView(web)
        mostrar(controlador.accion("inicio", "{}"))
    }

    fun enviar(action: String, json: String) = trabajo.execute {
        val html = controlador.accion(action, json)
        runOnUiThread { mostrar(html) }
    }

    private fun mostrar(html: String) = web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

    inner class Puente {
        @JavascriptInterface fun send(action: String, json: String) = enviar(action, json)

        @JavascriptInterface fun buscarRuta(texto: String, token: String, linea: Int, clientes: Boolean) = trabajo.execute {
            val r = controlador.buscarRuta(texto, linea, clientes)
            runOnUiThread { web.evaluateJavascript("renderRutaResults(${JSONObject.quote(token)},${JSONObject.quote(texto)},$r)", null) }
        }

        @JavascriptInterface fun estadoRutaOffline(): String = runCatching { plataforma.call("rutaOfflineEstado", "{}") }.getOrDefault("{}")
    }

    fun escanear(proposito: String) = runOnUiThread {
        escaneo = proposito
        try { startActivityForResult(Intent(ESCANER), LECTURA) } catch (e: ActivityNotFoundException) { progreso("Instala una app lectora de códigos QR y de barras.") }
    }

    /** Galería (`gallery`) o cámara (`camera`); la imagen vuelve en Base64 como acción `imagenElegida {foto}`. */
    fun elegirImagen(origen: String) = runOnUiThread {
        try { startActivityForResult(intentImagen(origen), IMAGEN) } catch (e: ActivityNotFoundException) { progreso("No hay una app para elegir la imagen.") }
    }

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val codigo = data?.getStringExtra("SCAN_RESULT")
        if (requestCode == LECTURA && resultCode == RESULT_OK && codigo != null) enviar("escaneado", JSONObject().put("purpose", escaneo).put("codigo", codigo).toString())
        else if (requestCode == IMAGEN && resultCode == RESULT_OK && data != null) {
            // La galería devuelve el contenido elegido; la cámara, su miniatura.
            val bytes = data.data?.let { uri -> contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: miniatura(data)
            if (bytes != null) enviar("imagenElegida", JSONObject().put("foto", Base64.getEncoder().encodeToString(bytes)).toString())
        }
        else if (!plataforma.chat.elegido(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    /** Al autorizar la ubicación que pidió el inicio del recorrido, éste se inicia. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PlataformaRuta.PERMISO && grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) enviar("rutaGpsIniciar", "{}")
    }

    fun progreso(texto: String) = runOnUiThread { Toast.makeText(this, texto, Toast.LENGTH_SHORT).show() }

    fun abrir(intent: Intent) = runOnUiThread {
        try { startActivity(intent) } catch (e: ActivityNotFoundException) { progreso("No hay una app para abrir esto.") }
    }

    @Deprecated("Activity API")
    override fun onBackPressed() = enviar("atras", "{}")

    override fun onDestroy() {
        trabajo.execute { plataforma.cerrar() }
        (trabajo as? ExecutorService)?.shutdown()
        super.onDestroy()
    }

    companion object {
        /** La cámara (`camera`) o la galería de imágenes. */
        fun intentImagen(origen: String): Intent = if (origen == "camera") Intent(MediaStore.ACTION_IMAGE_CAPTURE) else Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        /** La cámara sin archivo de salida devuelve la miniatura en "data": en JPEG. */
        @Suppress("DEPRECATION")
        fun miniatura(data: Intent): ByteArray? = (data.extras?.get("data") as? Bitmap)?.let { ByteArrayOutputStream().apply { it.compress(Bitmap.CompressFormat.JPEG, 90, this) }.toByteArray() }
        private const val ESCANER = "com.google.zxing.client.android.SCAN"
        private const val LECTURA = 0x5ca
        private const val IMAGEN = 0x1a6
    }
}
