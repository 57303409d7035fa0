/*
 * Opens the restaurant tables and the touch-sale screen as store users and checks the HTML and
 * database state. It covers adding whole and fractional quantities per diner, lowering a quantity
 * with a supervisor key, and cancelling, noting and serving items. Rows for table 3 are deleted
 * before and after every test, so each test starts from a free table.
 */
package mx.com.nornelia.app

import java.sql.DriverManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mesas y Venta Touch sobre la tienda de stubs/, en la mesa 3, que cada prueba deja libre al terminar. */
@RunWith(RobolectricTestRunner::class)
class VentaTest {
    /**
     * The activity opens on first use, inside the Robolectric test.
     */
    private val a by lazy { abrirApp().get() }
    /**
     * Returns the first column of each row as a string, or an empty list for statements without a
     * result set.
     */
    private fun sql(q: String, vararg v: Any): List<String> = DriverManager.getConnection("jdbc:mariadb://127.0.0.2:3306/nornelia", "nornelia", "nornelia123").use { c ->
        c.prepareStatement(q).run { v.forEachIndexed { i, x -> setObject(i + 1, x) }; if (execute()) resultSet.let { r -> generateSequence { if (r.next()) r.getString(1) else null }.toList() } else emptyList() }
    }
    private fun send(action: String, json: String = "{}") = a.send(action, json)
    private fun entrar(pin: String = "1234") = a.entrarTienda(pin)
    private fun mesa3(pin: String = "1234") = entrar(pin).let { send("mesaElegir", """{"mesa":3}""") }
    /**
     * extra is raw JSON appended inside the object and must start with a comma.
     */
    private fun agregar(codigo: String, cantidad: String, extra: String = "") = send("ventaAgregar", """{"codigo":"$codigo","cantidad":"$cantidad"$extra}""")
    /**
     * single fails unless exactly one table-3 line has this code.
     */
    private fun partida(codigo: String) = sql("SELECT id FROM ventastemp WHERE formulario=3 AND idempresa=1 AND numeroalmacen=1 AND codigo=?", codigo).single()

    @Before @After fun liberar() {
        sql("DELETE FROM ventastemp WHERE formulario=3 AND idempresa=1 AND numeroalmacen=1")
        sql("DELETE FROM ventastempmesas WHERE idterminal=3 AND idempresa=1 AND idbodega=1")
    }

    @Test fun abreLaMesa3YLaVeOcupada() {
        entrar()
        // The text after the table-3 label is checked, so other tables do not match.
        contiene(send("ir", """{"pantalla":"mesas"}""").substringAfter("Mesa 3 · TERRAZA"), "Libre", "Abrir mesa")
        contiene(send("mesaElegir", """{"mesa":3}"""), "Venta Touch", "Mesa 3 · Comensal 1", "BEBIDAS", "QUESO OAXACA")
        contiene(send("atras").substringAfter("Mesa 3 · TERRAZA"), "Ocupada", "Mesero: ADMINISTRADOR", "Continuar")
    }

    @Test fun sumaPiezasYFraccionYRechazaMediaPiezaEntera() {
        mesa3(); agregar("00100", "2")
        // 2 × 18 for 00100 plus 0.5 × 150 for 00103 gives 36 + 75 = 111.
        contiene(agregar("00103", "0.5", ""","comensal":"2""""), "Total $111.00", "2 Pza · COCA COLA 600 ML", "0.5 Kgm · QUESO OAXACA", "Comensal 2 · $150.00 c/u · $75.00")
        // 1.5 of a piece-sold product is refused, and the total stays at 111.
        contiene(agregar("00100", "1.5"), "El producto se vende por piezas enteras", "Total $111.00")
        // The table shows 2 + 0.5 = 2.5 dishes.
        contiene(send("ir", """{"pantalla":"mesas"}""").substringAfter("Mesa 3 · TERRAZA"), "Total $111.00 · 2.5 platillos")
    }

    @Test fun bajarLaCantidadPideLaClaveConPermiso51() {
        // Logs in with PIN 5678, whose user must ask for a key to lower a quantity.
        mesa3("5678"); agregar("00100", "3")
        val id = partida("00100")
        contiene(send("ventaCantidad", """{"id":"$id","cantidad":"1"}"""), "requiere autorización", "Autorizar cambio", "de 3 a 1", "name='clave'")
        // A wrong key keeps the quantity at 3, so the total stays 3 × 18 = 54.
        contiene(send("ventaCantidad", """{"id":"$id","cantidad":"1","clave":"9999"}"""), "requiere autorización", "Total $54.00")
        // A key whose user holds the permission applies the change to 1, giving 18.
        val hecho = send("ventaCantidad", """{"id":"$id","cantidad":"1","clave":"1234"}""")
        contiene(hecho, "Total $18.00"); assertFalse("Autorizar cambio" in hecho)
    }

    @Test fun quitaConMotivoAnotaYMarcaServido() {
        mesa3(); agregar("00100", "1"); agregar("00102", "2")
        val coca = partida("00100"); val papas = partida("00102")
        // Setting the quantity to 0 asks for a cancellation reason first.
        contiene(send("ventaCantidad", """{"id":"$coca","cantidad":"0"}"""), "Captura el motivo de cancelación", "name='motivo'")
        // With the reason, only the two 00102 items remain: 35.00, that is 17.50 each.
        contiene(send("ventaCantidad", """{"id":"$coca","cantidad":"0","motivo":"Se derramó"}"""), "Total $35.00")
        // The cancellation is logged in master with the reason, the line id and the code, and the
        // authorizing user 1.
        assertEquals(listOf("1"), sql("SELECT quienautoriza FROM master WHERE memo LIKE ? AND idcaja=1", "Se derramó · Partida $coca · 00100%"))
        contiene(send("ventaNota", """{"id":"$papas","nota":"Sin chile"}"""), "value='Sin chile'")
        contiene(send("ventaServido", """{"id":"$papas","servido":true}"""), "$35.00 · Servido", "Marcar por servir")
        // Marking as served sets platilloentregado to 1.
        assertEquals(listOf("1"), sql("SELECT platilloentregado FROM ventastemp WHERE id=?", papas))
    }
}
