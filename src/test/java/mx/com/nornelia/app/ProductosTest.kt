/*
 * Covers the product screens against the stub database: search, barcode scan, creating a product
 * with the suggested free code, price editing under a price list, picking an image from search or
 * the gallery, and stock regeneration and adjustment. Every test starts logged in on the product
 * list. Each code made through nuevo is recorded in creados, and limpiar deletes its rows
 * afterwards, so runs don't pile up data. Direct SQL through sql is used both to check what the
 * app stored and to change settings the screens do not expose.
 */
package mx.com.nornelia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.sql.DriverManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Gestión de productos por `NorneLia.send`; la búsqueda de imágenes es stubs/imagenes.py en 127.0.0.2:8091. */
@RunWith(RobolectricTestRunner::class)
class ProductosTest {
    private lateinit var a: MainActivity
    /**
     * Codes created by this test, filled by nuevo and emptied from the database by limpiar.
     */
    private val creados = mutableListOf<String>()

    @Before fun arrancar() {
        System.setProperty("nornelia.imagenes.url", "http://127.0.0.2:8091")
        a = abrirApp().get().apply { entrarTienda() }
        contiene(send("ir", """{"pantalla":"productos"}"""), "Producto...", "data-action='escanear'>📷")
    }

    /**
     * Deletes each created code from all three tables that a product or its stock, movements or
     * photos can touch.
     */
    @After fun limpiar() = sql { s -> creados.forEach { c -> listOf("almacen", "movbodega", "fotosmercancia").forEach { s.executeUpdate("DELETE FROM $it WHERE codigo='$c'") } } }

    /**
     * Opens a fresh connection for each call and closes both the statement and the connection when
     * the block returns.
     */
    private fun <T> sql(f: (java.sql.Statement) -> T): T = DriverManager.getConnection("jdbc:mariadb://127.0.0.2:3306/nornelia", "nornelia", "nornelia123").use { c -> c.createStatement().use(f) }
    private fun send(action: String, json: String = "{}") = a.send(action, json)

    /** Alta por la app con el código libre que sugiere; devuelve el código. */
    private fun nuevo(nombre: String, clave: String = "1234"): String {
        send("productoNuevo")
        // Reads the suggested code from the value attribute of the codigo input, up to the closing
        // quote.
        val codigo = send("productoCodigoSugerido").substringAfter("name='codigo' type='text' value='").substringBefore("'")
        // Recorded before the save, so cleanup still runs if a later step fails.
        creados += codigo
        contiene(send("productoNuevoAceptar", """{"codigo":"$codigo"}"""), "💾 Guardar producto nuevo", "value='Pza'")
        send("productoGuardar", """{"codigo":"$codigo","nuevo":"true","nombre":"$nombre","precio":"20.00","clave":"$clave"}""")
        return codigo
    }

    @Test fun buscaCocaYAbreSuFichaConPrecioImpuestosYExistenciaPorSucursal() {
        send("productoStockRegenerar")
        contiene(send("productoBuscar", """{"buscar":"coca"}"""), "00100 · COCA COLA 600 ML", "productos</p>")
        contiene(send("productoBuscar", """{"codigo":"00100"}"""), "value='COCA COLA 600 ML'", "name='precio' type='text' value='18.00'",
            "name='tiva' type='text' value='16", "name='ieps' type='text' value='8", "1 - MATRIZ", "2 - SUCURSAL NORTE", "Stock actual total")
    }

    @Test fun unaLecturaDeCodigoAbreElProducto() {
        send("escanear")
        val lectura = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(lectura.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "00101"))
        shadowOf(Looper.getMainLooper()).idle()
        contiene(a.html(), "value='00101'", "value='AGUA NATURAL 1 L'")
    }

    @Test fun creaUnProductoConCodigoLibreYSoloConClaveConPermiso47() {
        // Key 5678 is expected to lack permission 47, so the first save stays on the new-product
        // form and asks for authorization. Key 1234 then saves it.
        val codigo = nuevo("PRUEBA ALTA", "5678")
        contiene(a.html(), "requiere autorización", "💾 Guardar producto nuevo", "value='PRUEBA ALTA'")
        contiene(send("productoGuardar", """{"codigo":"$codigo","nuevo":"true","nombre":"PRUEBA ALTA","precio":"20.00","clave":"1234"}"""), "Producto guardado.", "💾 Guardar cambios")
        // Asks for a new suggestion after the save; the saved code must no longer be offered as
        // free.
        contiene(send("productoNuevo").let { send("productoCodigoSugerido") }, "Código del producto nuevo")
        assertTrue("El código $codigo ya no es libre", "value='$codigo'" !in a.html())
        assertEquals("PRUEBA ALTA", sql { s -> s.executeQuery("SELECT nombre FROM almacen WHERE codigo='$codigo'").use { it.next(); it.getString(1) } })
        contiene(send("productoNuevoAceptar", """{"codigo":"$codigo"}"""), "Ese código ya existe")
    }

    @Test fun editaYGuardaUnPrecio() {
        val codigo = nuevo("PRUEBA PRECIO")
        contiene(send("productoGuardar", """{"codigo":"$codigo","codigoOriginal":"$codigo","nuevo":"false","nombre":"PRUEBA PRECIO","precio":"25.50","clave":"1234"}"""), "Producto guardado.")
        contiene(send("productoActualizar", """{"codigo":"$codigo"}"""), "name='precio' type='text' value='25.50'")
        // With list 2 (precio3 = 10 %) the form shows the final price; saving it unchanged keeps the catalogue price.
        sql { s -> s.executeUpdate("UPDATE almacen SET precio3=10 WHERE codigo='$codigo'"); s.executeUpdate("UPDATE generales SET listaprecios=2 WHERE id=1") }
        try {
            // With a 10 % list, the stored 25.50 is shown as 25.50 × 1.10 = 28.05.
            contiene(send("productoActualizar", """{"codigo":"$codigo"}"""), "name='precio' type='text' value='28.05'")
            contiene(send("productoGuardar", """{"codigo":"$codigo","codigoOriginal":"$codigo","nuevo":"false","nombre":"PRUEBA LISTA","precio":"28.05","clave":"1234"}"""), "Producto guardado.")
            // Saving the shown 28.05 unchanged leaves the stored base price at 25.50, at the
            // column's four decimals.
            assertEquals("25.5000", sql { s -> s.executeQuery("SELECT precio FROM almacen WHERE codigo='$codigo'").use { it.next(); it.getString(1) } })
        } finally { sql { s -> s.executeUpdate("UPDATE generales SET listaprecios=0 WHERE id=1") } }
    }

    @Test fun eligeUnaImagenDeLaBusquedaYLaVeEnLaFicha() {
        val codigo = nuevo("PRUEBA COCA COLA LATA")
        contiene(send("foto", """{"codigo":"$codigo"}"""), "Sin imagen seleccionada")
        contiene(send("productoImagenGoogle"), "coca-cola.png", "data-action='productoImagenSeleccionar'")
        contiene(send("productoImagenSeleccionar", """{"indice":0}"""), "class='image-preview' src='data:image/png;base64,")
        contiene(send("productoImagenGuardar"), "Imagen guardada.", "<img src='data:image/png;base64,", "value='PRUEBA COCA COLA LATA'")
    }

    @Test fun laGaleriaDelTelefonoDaLaVistaPrevia() {
        send("foto", """{"codigo":"00100"}"""); send("productoImagenNativa", """{"source":"gallery"}""")
        val eleccion = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, eleccion.intent.action)
        val uri = Uri.parse("content://fotos/1")
        // The gallery result points at a content URI, so the shadow resolver serves a real image
        // file for it.
        shadowOf(a.contentResolver).registerInputStream(uri, File("stubs/imagenes/agua-natural.png").inputStream())
        shadowOf(a).receiveResult(eleccion.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        contiene(a.html(), "class='image-preview' src='data:image/png;base64,")
    }

    @Test fun regeneraAjustaYRechazaUnTotalViejo() {
        val codigo = nuevo("PRUEBA INVENTARIO")
        contiene(send("productoStockRegenerar"), "Inventario regenerado.", "1 - MATRIZ")
        // The expected stock of 0 is what the row reports for a product just created and
        // regenerated.
        val fila = """{"codigo":"$codigo","empresa":1,"bodega":1,"esperado":"0","nombre_empresa":"1 - X","nombre_bodega":"1 - MATRIZ"}"""
        contiene(send("productoStockAjustar", fila), "Ajustar existencia", "name='encontrado'")
        // Submitting a found quantity of 12 must write an adjustment movement of 12 flagged as an
        // entry (movalta 1).
        contiene(send("productoStockAjustar", fila.replace("}", ""","encontrado":"12","clave":""}""")), "Inventario ajustado en 1 - MATRIZ", "<strong>12.</strong>")
        assertEquals("12.0000 1", sql { s -> s.executeQuery("SELECT cantidad,movalta FROM movbodega WHERE codigo='$codigo' AND tipocomprobante='ajuste'").use { it.next(); "${it.getString(1)} ${it.getInt(2)}" } })
        // Sending the same stale expected value of 0 after the stock became 12 must be rejected as
        // a changed quantity.
        contiene(send("productoStockAjustar", fila.replace("}", ""","encontrado":"5","clave":""}""")), "La existencia cambió")
    }
}
