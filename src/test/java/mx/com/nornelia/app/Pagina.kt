package mx.com.nornelia.app

import android.os.Looper
import java.util.concurrent.Executor
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** La tienda de stubs/ (MariaDB en 127.0.0.2) como la guarda la pantalla de conexión. */
internal const val TIENDA = """{"id":"tienda","host":"127.0.0.2","puerto":3306,"baseDatos":"nornelia","usuario":"nornelia","clave":"nornelia123"}"""

/** La Activity con sus acciones en el hilo de la prueba, así la página ya está al volver [send]. */
internal fun abrirApp(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { it.get().trabajo = Executor(Runnable::run) }

/** La última página que recibió la WebView. */
internal fun MainActivity.html(): String = shadowOf(web).lastLoadDataWithBaseURL.data

/** Una acción como la manda la página por `NorneLia.send`; devuelve la página que resulta. */
internal fun MainActivity.send(action: String, json: String = "{}"): String {
    (shadowOf(web).getJavascriptInterface("NorneLia") as MainActivity.Puente).send(action, json)
    shadowOf(Looper.getMainLooper()).idle()
    return html()
}

/** Conecta la tienda de stubs/ y entra con el PIN. */
internal fun MainActivity.entrarTienda(pin: String = "1234"): String {
    send("conexionGuardar", TIENDA); send("conectar", """{"id":"tienda"}""")
    return send("entrar", """{"pin":"$pin"}""")
}

internal fun contiene(html: String, vararg textos: String) =
    textos.forEach { assertTrue("Falta «$it» en:\n${html.substringAfter("<body").substringBefore("<script>")}", it in html) }
