package mx.com.nornelia.app

import android.os.Looper
import java.io.File
import java.util.concurrent.Executor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Arranca la app bajo Robolectric (no es una prueba: `mvn test` no la corre por su nombre) y escribe cada
 * pantalla en `<build.dir>/pantallas/NN.html`. `-Dacciones=archivo` da las acciones, una por línea: `acción {json}`;
 * sin archivo se conecta a la tienda de stubs/ (127.0.0.2), entra con el PIN 1234 y abre terminal y licencia.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { trabajo = Executor(Runnable::run) }
        val dir = File(System.getProperty("build.dir", "target"), "pantallas").apply { mkdirs() }
        var n = 0
        fun guardar() = File(dir, "%02d.html".format(n++)).writeText(shadowOf(app.web).lastLoadDataWithBaseURL.data)
        guardar()
        val acciones = System.getProperty("acciones")?.let { File(it).readLines() } ?: listOf(
            """conexionGuardar {"id":"tienda","host":"127.0.0.2","puerto":3306,"baseDatos":"nornelia","usuario":"nornelia","clave":"nornelia123"}""",
            """conectar {"id":"tienda"}""", """entrar {"pin":"1234"}""", """ir {"pantalla":"terminal"}""", "atras", """ir {"pantalla":"licencia"}""",
        )
        for (l in acciones.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            app.enviar(l.substringBefore(' '), l.substringAfter(' ', "{}"))
            shadowOf(Looper.getMainLooper()).idle()
            guardar()
        }
        println("${n} pantallas en $dir")
    }
}
