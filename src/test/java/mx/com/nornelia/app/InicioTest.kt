/*
 * Exercises the path from start-up to the menu and back: storing and opening a database connection
 * (also from a scanned QR result), PIN login, terminal selection that survives a restart, the
 * licence screen and logout. Each action goes through the page bridge, and the resulting HTML is
 * checked for text. The conectar and entrar helpers chain those steps in order, because the login
 * screen only exists once a connection is open.
 */
package mx.com.nornelia.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** La app arranca: conexión, acceso con PIN, terminal, menú, licencia y salida, por `NorneLia.send` como la página. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    private lateinit var app: ActivityController<MainActivity>
    private val a get() = app.get()

    @Before fun arrancar() { app = abrirApp() }

    private fun send(action: String, json: String = "{}") = a.send(action, json)
    /**
     * Pulls the id out of the JSON by plain substring search, for example tienda from TIENDA, so
     * conectar opens exactly the entry it just saved.
     */
    private fun conectar(json: String = TIENDA): String { send("conexionGuardar", json); return send("conectar", """{"id":"${json.substringAfter("\"id\":\"").substringBefore('"')}"}""") }
    private fun entrar(pin: String = "1234") = conectar().let { send("entrar", """{"pin":"$pin"}""") }

    @Test fun conectaConUnQrYMuestraElAcceso() {
        contiene(send("conexionQr"), "Leer QR de conexión")
        val lectura = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", lectura.intent.action)
        shadowOf(a).receiveResult(lectura.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", TIENDA))
        shadowOf(Looper.getMainLooper()).idle()
        contiene(a.html(), "Conexión agregada desde el QR", "127.0.0.2 · nornelia")
        contiene(send("conectar", """{"id":"tienda"}"""), "Iniciar sesión", "name='pin'")
    }

    @Test fun unServidorOClaveEquivocadosDicenElMotivo() {
        // The id is changed too, so each bad connection is saved as its own entry instead of
        // overwriting the working one. One case checks a rejected server and the other checks
        // MySQL error 1045.
        contiene(conectar(TIENDA.replace("127.0.0.2", "127.0.0.3").replace("tienda", "otra")), "No se pudo conectar a 127.0.0.3:3306", "rechazó la conexión")
        contiene(conectar(TIENDA.replace("nornelia123", "equivocada").replace("tienda", "mala")), "No se pudo conectar a 127.0.0.2:3306", "Código MySQL: 1045")
    }

    @Test fun entraConElPinYVeElMenuConLaEmpresa() {
        contiene(entrar(), "ADMINISTRADOR", "ABARROTES LA ESPERANZA SA DE CV", "data-action='cerrarApp'")
        // A successful login stores the PIN as JSON in the secure store.
        assertEquals("""{"pin":"1234"}""", SecureStore(a).get("acceso_tienda"))
    }

    @Test fun unPinEquivocadoEsAccesoDenegado() = contiene(entrar("9999"), "Acceso denegado", "name='pin'")

    @Test fun laBodegaYCajaElegidasSeConservanAlReiniciar() {
        entrar(); contiene(send("ir", """{"pantalla":"terminal"}"""), "SUCURSAL NORTE", "value='1' selected>MATRIZ")
        contiene(send("terminalGuardar", """{"empresa":"1","bodega":"2","caja":"2","serie":"1"}"""), "Terminal guardada")
        // The Activity is destroyed and rebuilt, so only what the app persisted can explain the
        // remembered bodega and caja.
        app.pause().stop().destroy(); app = abrirApp()
        contiene(entrar(), "Bodega 2 · Caja 2")
        contiene(send("ir", """{"pantalla":"terminal"}"""), "value='2' selected>SUCURSAL NORTE", "value='2' selected>Caja 2")
    }

    @Test fun abreLaLicenciaConElIdDelDispositivo() {
        val menu = entrar()
        val id = SecureStore(a).get("dispositivo")
        contiene(menu, "ID: $id")
        contiene(send("ir", """{"pantalla":"licencia"}"""), "ID del dispositivo", id, "Sin licencia registrada")
    }

    @Test fun salirVuelveAlAccesoYOlvidaElPin() {
        entrar()
        contiene(send("salir"), "Iniciar sesión")
        // Logging out clears the stored PIN, so asking for the menu afterwards falls back to the
        // login screen.
        assertEquals("", SecureStore(a).get("acceso_tienda"))
        contiene(send("ir", """{"pantalla":"menu"}"""), "Iniciar sesión")
    }
}
