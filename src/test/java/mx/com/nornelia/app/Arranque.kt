package mx.com.nornelia.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Arranca la app bajo Robolectric (no es una prueba: `mvn test` no la corre por su nombre) y escribe cada
 * pantalla en `<build.dir>/pantallas/NN.html`. `-Dacciones=archivo` da las acciones, una por línea: `acción {json}`;
 * sin archivo se conecta a la tienda de stubs/ (127.0.0.2), entra con el PIN 1234 y abre terminal y licencia.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val app = abrirApp().get()
        val dir = File(System.getProperty("build.dir", "target"), "pantallas").apply { mkdirs() }
        var n = 0
        fun guardar() = File(dir, "%02d.html".format(n++)).writeText(app.html())
        guardar()
        val acciones = System.getProperty("acciones")?.let { File(it).readLines() } ?: listOf(
            "conexionGuardar $TIENDA",
            """conectar {"id":"tienda"}""", """entrar {"pin":"1234"}""", """ir {"pantalla":"terminal"}""", "atras", """ir {"pantalla":"licencia"}""",
        )
        for (l in acciones.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            app.send(l.substringBefore(' '), l.substringAfter(' ', "{}"))
            guardar()
        }
        println("${n} pantallas en $dir")
    }
}
