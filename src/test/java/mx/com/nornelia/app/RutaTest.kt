/*
 * Drives the route-sales screens end to end through MainActivity.send and reads the returned HTML.
 * Each test logs in over a TCP forwarder (Reenvio) and feeds simulated GPS fixes and scanner
 * results through Robolectric shadows. It then checks the rows the app wrote by querying MariaDB
 * directly on port 3306. Going around the forwarder keeps those checks working while the forwarder
 * is closed to act as a server outage. The order is fixed: arrancar grants location and enables
 * the GPS provider before any test calls entrar.
 */
package mx.com.nornelia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mariadb.jdbc.Driver
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Ventas en ruta desde la Activity: catálogo, recorrido GPS, visitas con el QR del cliente y pedidos guardados en el
 * servidor o en el teléfono. El servidor se alcanza por un reenvío TCP local que la prueba cierra para «detenerlo».
 */
@RunWith(RobolectricTestRunner::class)
class RutaTest {
    /**
     * Two client QR payloads. Closing a visit with qr2 after arriving with qr1 is refused in
     * unQrDeOtraClaveOLaSalidaLejosSeRechazan.
     */
    private val qr1 = "EC-CLIENTE-1:AQEBAQEBAQEBAQEBirDj_Qu4cCvYhGgLPvsTtU4="
    private val qr2 = "EC-CLIENTE-1:AgICAgICAgICAgIC8ZQqwUtChI0qCqrxo6KWK3w="
    /**
     * One forwarder per test instance. Its port goes into the saved connection, so reopening it on
     * the same port lets the app reconnect without being reconfigured.
     */
    private val reenvio = Reenvio()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Reads the live activity from the controller on every access.
     */
    private val a get() = app.get()

    @Before fun arrancar() {
        // Permission must be granted before the activity opens; sinPermiso... revokes it again to
        // test the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app = abrirApp()
        // Without an enabled GPS provider, the locations passed to simulateLocation would not
        // reach the app.
        shadowOf(a.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun cerrar() = reenvio.close()

    /**
     * Runs the tasks queued on the main looper, so callbacks such as location updates and activity
     * results are handled before the HTML is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun send(action: String, json: String = "{}") = a.send(action, json)
    /**
     * Opens a fresh connection for each call, straight to MariaDB and not through Reenvio.
     * Parameters are bound by position starting at 1, and every column comes back as a string.
     */
    private fun sql(q: String, vararg p: Any): List<List<String?>> =
        Driver().connect("jdbc:mariadb://127.0.0.2:3306/nornelia", Properties().apply { put("user", "nornelia"); put("password", "nornelia123") })!!.use { c ->
            c.prepareStatement(q).use { s ->
                p.forEachIndexed { i, v -> s.setObject(i + 1, v) }
                // execute returns false for UPDATE, INSERT and DELETE, so those calls yield an
                // empty list.
                if (!s.execute()) return emptyList()
                s.resultSet.use { r -> buildList { while (r.next()) add((1..r.metaData.columnCount).map(r::getString)) } }
            }
        }

    /**
     * Saves a connection that points at the forwarder's port, connects, and logs in with the route
     * PIN. It then delivers a first GPS fix and returns the login HTML.
     */
    private fun entrar(): String {
        send("conexionGuardar", """{"id":"ruta","tipo":"ruta","host":"127.0.0.2","puerto":${reenvio.puerto},"baseDatos":"nornelia","usuario":"nornelia","clave":"nornelia123"}""")
        send("conectar", """{"id":"ruta"}""")
        return send("entrar", """{"pin":"5678"}""").also { ubicar() }
    }
    /**
     * The default coordinates are the point where visits are opened. Accuracy and time are set so
     * the fix looks current and precise.
     */
    private fun ubicar(lat: Double = 17.06, lon: Double = -96.725) {
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 8f; time = System.currentTimeMillis()
        })
        idle()
    }
    /**
     * Expects the app to have launched the barcode-scanner intent. It answers that intent with
     * RESULT_OK and the given text as SCAN_RESULT, then returns the refreshed screen.
     */
    private fun leer(codigo: String): String {
        val lectura = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", lectura.intent.action)
        shadowOf(a).receiveResult(lectura.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", codigo))
        idle(); return a.html()
    }
    /** Llega con el QR, agrega el producto y confirma leyendo el mismo QR cerca de la llegada. */
    private fun pedido(qr: String, codigo: String): String {
        // Arrival is recorded when the first QR read succeeds.
        send("rutaClienteQr"); contiene(leer(qr), "Llegada registrada")
        contiene(send("rutaAgregar", """{"codigo":"$codigo","cantidad":"2"}"""), "Producto agregado")
        send("rutaConfirmarVisita"); send("rutaSolicitarCierre", """{"nota":"Entregar temprano"}""")
        // Moves 0.0001° in each axis, about 11 m north, so the closing read counts as near the
        // arrival point.
        ubicar(17.0601, -96.7251)
        return leer(qr)
    }
    /**
     * Takes the 32-hex order id from the rendered page. The !! fails the test if the page has
     * none.
     */
    private fun uuid(html: String) = Regex("data-ruta-envio-id='([a-f0-9]{32})'").find(html)!!.groupValues[1]

    @Test fun descargaIniciaRutaYGuardaElPedidoEnElServidor() {
        contiene(entrar(), "VENTAS EN RUTA", "Buscando tu ubicación")
        val descarga = send("rutaDescargarPrecios", """{"fotos":false}""")
        // The catalog download must report at least 4 products.
        assertTrue(Regex("Precios actualizados: (\\d+) productos").find(descarga)!!.groupValues[1].toInt() >= 4)
        contiene(descarga, "Precios listos para trabajar sin conexión", "Tu ubicación está activa")
        send("rutaClienteQr"); contiene(leer(qr1), "Llegada registrada", "ABARROTES LUPITA")
        (shadowOf(a.web).getJavascriptInterface("NorneLia") as MainActivity.Puente).buscarRuta("coca", "t1", 0, false); idle()
        contiene(shadowOf(a.web).lastEvaluatedJavascript, "renderRutaResults(\"t1\"", "COCA COLA 600 ML")
        // A scanned code of "100" must show the COCA COLA 600 ML product, which is then added by
        // code 00100.
        send("rutaEscanear"); contiene(leer("100"), "COCA COLA 600 ML", "Agregar al pedido")
        send("rutaAgregar", """{"codigo":"00100","cantidad":"2"}"""); send("rutaConfirmarVisita"); send("rutaSolicitarCierre", """{"nota":"Entregar temprano"}""")
        val hecho = leer(qr1)
        contiene(hecho, "Pedido recibido en oficina", "PED-")
        val id = uuid(hecho)
        // Total 36.0000 = 2 units × 18.0000, the preciovendido checked on the next line.
        assertEquals(listOf(listOf("guardado", "36.0000", "1", "Entregar temprano")), sql("SELECT estado,total,cliente,nota FROM ruta_pedidos WHERE uuid=?", id))
        // The sale lines are keyed by foliounico, which is "R" followed by the order uuid.
        assertEquals(listOf(listOf("00100", "2.0000", "18.0000")), sql("SELECT codigo,cantidad,preciovendido FROM ventastemp WHERE foliounico=?", "R$id"))
        assertEquals(listOf(listOf("00100", "2.0000")), sql("SELECT codigo,cantidad FROM ruta_pedido_partidas WHERE pedido=?", id))
        // The visit must be closed, marked as opened by QR, and linked to an order.
        assertEquals(listOf(listOf("qr", "1")), sql("SELECT metodo,con_pedido FROM ruta_visitas WHERE pedido=? AND fecha_cierre_utc IS NOT NULL", id))
        // The route track must have at least 3 GPS points by the time the order is saved.
        assertTrue(sql("SELECT COUNT(*) FROM ruta_gps_puntos WHERE recorrido=(SELECT recorrido FROM ruta_pedidos WHERE uuid=?)", id)[0][0]!!.toInt() >= 3)
        // Historial, detalle y el pedido compartido como HTML con las cuentas de la empresa.
        val folio = Regex("PED-\\d{6}").find(hecho)!!.value
        contiene(send("rutaHistorial"), "Recibido en oficina · $folio", "ABARROTES LUPITA")
        contiene(send("rutaDetalle", """{"uuid":"$id"}"""), "Detalle del pedido", "Recibido en oficina", "COCA COLA 600 ML", "Observaciones: Entregar temprano")
        send("rutaCompartir", """{"uuid":"$id"}""")
        // The started activity wraps the real share intent in EXTRA_INTENT, as a chooser does.
        val compartido = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/html", compartido.type)
        contiene(compartido.getStringExtra(Intent.EXTRA_TEXT)!!, folio, "COCA COLA 600 ML", "BANCO DEL SUR", "012610001234567891")
    }

    @Test fun sinServidorEncolaYAlVolverSeEnviaOPasaARevision() {
        // Creates product RUTA01 only if it is missing, so the test can run again on the same
        // database.
        sql("INSERT INTO almacen(codigo,nombre,precio,kgmpza,productofraccionario) SELECT 'RUTA01','GALLETAS RUTA',10,'Pza',0 FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM almacen WHERE codigo='RUTA01')")
        // Resets the price to 10 and the flags, because an earlier run may have left RUTA01 at 11.
        sql("UPDATE almacen SET precio=10,precio3=0,codigodesactivado=0,soloalmacen=1 WHERE codigo='RUTA01'")
        // Prices are downloaded while the server is reachable so the catalog is on the phone for
        // offline orders.
        entrar(); send("rutaDescargarPrecios", """{"fotos":false}""")
        reenvio.close()
        contiene(send("conectar", """{"id":"ruta"}"""), "Sin conexión con el servidor")
        // Login still works with the server down, and orders are then kept on the phone.
        contiene(send("entrar", """{"pin":"5678"}"""), "VENTAS EN RUTA"); ubicar()
        // An order whose stored PIN is blank goes to review without holding back the ones after it.
        val sinClave = uuid(pedido(qr1, "00101")); SecureStore(a).set("ruta_envio_pin_$sinClave", "")
        val enviado = uuid(pedido(qr1, "00100").also { contiene(it, "Pedido guardado en el teléfono", "PENDIENTE DE ENVÍO") })
        // The RUTA01 order is taken at the offline price of 10.
        val revisar = uuid(pedido(qr2, "RUTA01"))
        // Neither order can have reached the server while the forwarder is closed.
        assertEquals(emptyList<Any>(), sql("SELECT id FROM ruta_pedidos WHERE uuid IN (?,?)", enviado, revisar))
        // With the server price now different from the captured one, this order must not be stored
        // and instead counts toward review.
        sql("UPDATE almacen SET precio=11 WHERE codigo='RUTA01'")
        reenvio.reabrir()
        // Up to 20 rounds: each one wakes the local queue and sends it, waiting up to 20 s for the
        // callback plus 300 ms. Once the order appears on the server, the remaining rounds return
        // at once.
        repeat(20) {
            if (sql("SELECT estado FROM ruta_pedidos WHERE uuid=?", enviado).isNotEmpty()) return@repeat
            RutaOfflineLocal(a).use { it.despertar() }
            val fin = CountDownLatch(1); RutaOfflineSync.enviar(a) { fin.countDown() }; fin.await(20, TimeUnit.SECONDS); Thread.sleep(300)
        }
        assertEquals(listOf(listOf("guardado", "ABARROTES LUPITA")), sql("SELECT estado,nombre_cliente FROM ruta_pedidos WHERE uuid=?", enviado))
        assertEquals(emptyList<Any>(), sql("SELECT id FROM ruta_pedidos WHERE uuid=?", revisar))
        // Two orders need review: the one whose stored PIN was blanked and the RUTA01 order whose
        // price changed.
        contiene(send("rutaInicio"), "2 pedido(s) requieren revisión")
    }

    @Test fun sinPermisoPideLaUbicacionYAlAutorizarIniciaElRecorrido() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        contiene(entrar(), "Activa tu ubicación para trabajar")
        val permiso = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in permiso.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A zero-filled result array means PERMISSION_GRANTED (value 0) for each entry.
        a.onRequestPermissionsResult(permiso.requestCode, permiso.requestedPermissions, IntArray(2)); idle()
        ubicar(); contiene(send("rutaGps"), "Tu ubicación está activa y acompaña tus pedidos")
    }

    @Test fun unQrDeOtraClaveOLaSalidaLejosSeRechazan() {
        entrar(); send("rutaClienteQr")
        // A QR with the expected prefix but a payload the app does not accept is refused.
        contiene(leer("EC-CLIENTE-1:AwMDAwMDAwMDAwMDZdCf94M7d68fUHub_D4671g="), "No se pudo leer este QR")
        // The cart is blocked until a client QR has been read.
        contiene(send("rutaCarrito"), "Lee el QR del negocio")
        send("rutaClienteQr"); leer(qr1); send("rutaAgregar", """{"codigo":"00101","cantidad":"1"}"""); send("rutaConfirmarVisita")
        // The closing read must use the same QR as the arrival.
        send("rutaSolicitarCierre", """{"nota":""}"""); contiene(leer(qr2), "debes leer el mismo QR del cliente")
        // 0.01° of latitude is about 1.1 km, far enough to reject the closing read.
        ubicar(17.07, -96.725); send("rutaSolicitarCierre", """{"nota":""}""")
        contiene(leer(qr1), "Debes estar cerca del negocio")
        // After both refusals the order is still open.
        contiene(send("rutaInicio"), "Pedido abierto · ABARROTES LUPITA")
    }

    @Test fun visitaDeClienteTemporalYCierreDeJornada() {
        entrar()
        send("rutaTemporal")
        contiene(send("rutaTemporalIniciar", """{"nombre":"PUESTO DEL MERCADO"}"""), "Llegada registrada. Pedido para PUESTO DEL MERCADO")
        send("rutaAgregar", """{"codigo":"00101","cantidad":"3"}"""); send("rutaConfirmarVisita")
        val id = uuid(send("rutaSolicitarCierre", """{"nota":""}""").also { contiene(it, "Pedido recibido en oficina") })
        // A temporary client is stored with cliente 0 and its visit method "temporal".
        assertEquals(listOf(listOf("0", "PUESTO DEL MERCADO", "temporal")), sql("SELECT p.cliente,p.nombre_cliente,v.metodo FROM ruta_pedidos p JOIN ruta_visitas v ON v.pedido=p.uuid WHERE p.uuid=?", id))
        val recorrido = sql("SELECT recorrido FROM ruta_pedidos WHERE uuid=?", id)[0][0]!!
        // While the device is registered to another caja, its next order is refused.
        val caja = "UPDATE ruta_dispositivos SET caja=? WHERE uuid=(SELECT dispositivo FROM ruta_pedidos WHERE uuid=?)"
        sql(caja, 2, id)
        send("rutaTemporal"); send("rutaTemporalIniciar", """{"nombre":"OTRO PUESTO"}"""); send("rutaAgregar", """{"codigo":"00101","cantidad":"1"}"""); send("rutaConfirmarVisita")
        contiene(send("rutaSolicitarCierre", """{"nota":""}"""), "El dispositivo pertenece a otra terminal")
        // The refused order must leave no row on the server.
        assertEquals(emptyList<Any>(), sql("SELECT id FROM ruta_pedidos WHERE nombre_cliente='OTRO PUESTO'"))
        // After the caja is restored, the same open cart is sent again and accepted.
        sql(caja, 1, id); contiene(send("rutaSolicitarCierre", """{"nota":""}"""), "Pedido recibido en oficina")
        send("rutaCerrarJornada"); send("rutaCerrarJornadaConfirmar")
        assertTrue(a.isFinishing)
        // The end of the route is written after the activity finishes, so this waits up to 50 ×
        // 200 ms = 10 s for fin_utc.
        repeat(50) { if (sql("SELECT fin_utc FROM ruta_gps_recorridos WHERE uuid=?", recorrido)[0][0] == null) Thread.sleep(200) }
        assertTrue(sql("SELECT fin_utc FROM ruta_gps_recorridos WHERE uuid=?", recorrido)[0][0] != null)
    }

    /** Reenvía 127.0.0.2:<puerto> a MariaDB; cerrarlo corta las conexiones como un servidor detenido. */
    private class Reenvio : AutoCloseable {
        /**
         * Port 0 lets the system choose a free port on 127.0.0.2.
         */
        private var servidor = ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))
        /**
         * Kept fixed so reabrir binds the same port that the saved connection uses.
         */
        val puerto = servidor.localPort
        /**
         * Holds both ends of every forwarded pair so close can cut live connections.
         */
        private val abiertos = CopyOnWriteArrayList<Socket>()
        /** Al cerrar se espera este hilo, pues puede aceptar una conexión mientras el cierre se completa. */
        private var hilo: Thread? = null
        init { aceptar() }
        /**
         * Each accepted client gets its own new connection to MariaDB, pumped in both directions.
         * The loop ends when accept fails, which happens once the server socket is closed.
         */
        private fun aceptar() = servidor.let { s ->
            hilo = thread(isDaemon = true) { while (true) { val c = runCatching { s.accept() }.getOrNull() ?: break; val m = Socket("127.0.0.2", 3306); abiertos += listOf(c, m); pasar(c, m); pasar(m, c) } }
        }
        /**
         * Copies until end of stream or error, then closes both sockets, which also ends the copy
         * running the other way.
         */
        private fun pasar(de: Socket, a: Socket) = thread(isDaemon = true) { runCatching { de.getInputStream().copyTo(a.getOutputStream()) }; runCatching { de.close(); a.close() } }
        /**
         * reuseAddress allows the same port to be bound again right after close. A new accept
         * thread is then started.
         */
        fun reabrir() { servidor = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.2", puerto)) }; aceptar() }
        /**
         * The listener is closed first so accept fails and the thread can be joined. Only after
         * that are the sockets closed, so a connection accepted during the close is cut as well.
         */
        override fun close() { servidor.close(); hilo?.join(); abiertos.forEach { runCatching { it.close() } }; abiertos.clear() }
    }
}
