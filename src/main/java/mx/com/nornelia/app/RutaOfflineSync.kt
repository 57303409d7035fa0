/*
 * Sends orders that were saved on the phone while offline to each order's own server, and
 * schedules background jobs and a network callback that start these sends. `instalar` registers,
 * once per process, a periodic job and a callback that fires when a default network becomes
 * available; `solicitar` adds a one-off job and starts a pass at once. `enviar` runs at most one
 * pass at a time on a single background thread. For each pending order, a pass checks the client,
 * the products and the prices against the server before saving it, sends problem orders to office
 * review, and retries the rest later.
 */
package mx.com.nornelia.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.math.BigDecimal
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

object RutaOfflineSync {

    /**
     * A single worker thread, so queued passes run one after another and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True while a pass is queued or running; set by `enviar` and cleared in its `finally` block.
     */
    private val activo = AtomicBoolean(false)
    private val instalado = AtomicBoolean(false)

    fun instalar(c: Context) {
        val context = c.applicationContext
        // Only the first call gets past this, so the periodic job and the network callback are
        // registered once per process.
        if (!instalado.compareAndSet(false, true)) return
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Job id 7318 is the periodic job and 7319 the one-off job in `solicitar`; scheduling an
        // id again replaces the job that already has that id. The period of 15 × 60 × 1000 =
        // 900,000 ms is fifteen minutes.
        val periodic = JobInfo.Builder(
            7318,
            ComponentName(context, RutaEnvioJob::class.java)
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15L * 60L * 1000L)
            .setPersisted(true)
            .build()
        scheduler!!.schedule(periodic)

        // If registering the callback throws, the error is dropped and only the periodic job stays
        // in place.
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm!!.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Calls `despertar` on the local store before requesting a send each time a
                    // network becomes available.
                    RutaOfflineLocal(context).use { it.despertar() }
                    solicitar(context)
                }
            })
        }
    }

    fun solicitar(c: Context) {
        val context = c.applicationContext
        // Makes any entry point also set up the periodic job and the callback; after the first
        // call this returns at once.
        instalar(context)
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Waits at least one second and needs a network; a failed job is retried with exponential
        // backoff that starts at 30 seconds.
        val now = JobInfo.Builder(
            7319,
            ComponentName(context, RutaEnvioJob::class.java)
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(1000L)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        scheduler!!.schedule(now)
        // Also starts a pass directly, without waiting for the job; the `activo` flag keeps the
        // two from running at the same time.
        enviar(context)
    }

    /**
     * `terminar` is always called exactly once: right away on the caller's thread if a pass is
     * already active, otherwise on the worker thread after the pass ends.
     */
    fun enviar(c: Context, terminar: () -> Unit = {}) {
        if (!activo.compareAndSet(false, true)) {
            terminar()
            return
        }
        val context = c.applicationContext
        executor.execute {
            // One server manager per connection key, reused by every order that shares that
            // connection during this pass.
            val servidores = mutableMapOf<String, ServidorMovilManager>()
            // Connection keys that failed during this pass; later orders on those connections are
            // skipped and stay pending.
            val conexionesNoDisponibles = mutableSetOf<String>()
            try {
                // A failure of the phone's storage ends this pass instead of the app; its orders
                // stay pending for the next one.
                runCatching { RutaOfflineLocal(context).use { local ->
                    val almacenSeguro = SecureStore(context)
                    for ((uuid, pedido) in local.pendientes()) {
                        var conexion: ConexionMovil? = null
                        try {
                            // An order with no stored connection ends in `error`, an
                            // IllegalStateException. Its message matches no review fragment, so
                            // the order is retried, and no connection is deferred because
                            // `conexion` is still null.
                            val guardada = almacenSeguro.get("ruta_envio_cfg_$uuid")
                                .takeIf { it.isNotBlank() }
                            conexion = guardada
                                ?.let { ConexionMovil.leer(JSONObject(it)) }
                                ?: error("Falta la conexión conservada del pedido")
                            val llaveConexion = RutaOfflineLocal.cfgKey(conexion)
                            // This check runs before the PIN is read and before any server call,
                            // so a failed connection costs nothing more during this pass.
                            if (llaveConexion in conexionesNoDisponibles) continue
                            val pin = almacenSeguro.get("ruta_envio_pin_$uuid")
                            // A blank PIN throws IllegalArgumentException, which the catch below
                            // sends to review.
                            require(pin.isNotBlank())

                            val servidor = servidores.getOrPut(llaveConexion) {
                                ServidorMovilManager()
                            }
                            // The server is started only the first time its key is used; if it
                            // fails to start, the connection is deferred and every later order
                            // that uses it is skipped.
                            if (!servidor.estaIniciado && !servidor.iniciar(conexion)) {
                                local.aplazarConexion(conexion)
                                conexionesNoDisponibles.add(llaveConexion)
                                continue
                            }

                            val vendedor = pedido.getLong("empleado")
                            val empresa = pedido.getInt("empresa")
                            val bodega = pedido.getInt("bodega")
                            // Looks for the same uuid under the same seller, company, warehouse
                            // and cash register, so that an order which reached the server earlier
                            // is not saved twice.
                            val existentePorId = servidor.consultar(
                                "SELECT id,uuid,datos_hash,foliounico,total,formulario,estado,nombre_cliente,cliente," +
                                    "creado FROM ruta_pedidos WHERE uuid=%s AND empleado=%s " +
                                    "AND empresa=%s AND bodega=%s AND caja=%s",
                                listOf(uuid, vendedor, empresa, bodega, pedido.getInt("caja"))
                            ).singleOrNull()
                            if (existentePorId != null) {
                                val existente = JSONObject(existentePorId)
                                // A matching row with a different data hash throws
                                // IllegalArgumentException, so the order goes to review instead of
                                // overwriting the row.
                                require(
                                    existente.optString("datos_hash") ==
                                        RutaSqlDirecto.huella(pedido)
                                ) {
                                    "El identificador del pedido ya tiene otros datos"
                                }
                                // The order is already stored on the server, so the server row is
                                // confirmed locally and nothing is sent.
                                if (existente.optString("estado") == "guardado") {
                                    local.confirmar(uuid, existente)
                                    continue
                                }
                            }
                            val partidas = pedido.getJSONArray("partidas")
                            val clienteId = pedido.optLong("cliente")
                            // `lista` is the client's own nonzero price list, else the company
                            // default, else 0. `cliente_valido` is 1 when there is no client (id
                            // 0) or when the client exists with `betado` equal to 0 or null.
                            val cliente = servidor.consultar(
                                "SELECT COALESCE((SELECT NULLIF(tomarprecionum,0) FROM clientes WHERE id=%s),(SELECT listaprecios FROM generales WHERE id=%s),0) lista," +
                                    "IF(%s=0 OR EXISTS(SELECT 1 FROM clientes WHERE id=%s AND COALESCE(betado,0)=0),1,0) cliente_valido",
                                listOf(clienteId, empresa, clienteId, clienteId)
                            ).single()
                            // The value is compared with compareTo, so a driver result of 1, "1"
                            // or 1.0 all count as valid.
                            val clienteValido = cliente["cliente_valido"].toString().toBigDecimalOrNull()
                            if (clienteValido == null || clienteValido.compareTo(BigDecimal.ONE) != 0) {
                                local.revisar(
                                    uuid,
                                    "El cliente necesita revisión en oficina. Su pedido se conserva completo."
                                )
                                continue
                            }
                            val lista = cliente["lista"].toString().toBigDecimalOrNull()
                                ?.intValueExact()
                                ?: error("Lista no válida")
                            // Only lists 0 to 5 are accepted; this range is what makes it safe to
                            // put `lista` straight into the SQL below.
                            if (lista !in 0..5) {
                                local.revisar(
                                    uuid,
                                    "La lista de precios del cliente necesita revisión en oficina. El pedido se conserva."
                                )
                                continue
                            }
                            // Uses the warehouse's local price when that option is on and the
                            // local price is positive, else the catalog price, then adds the
                            // list's percentage markup. For example, with list 2 a base price of
                            // 100 and `precio3` of 10 gives 100 × 1.10 = 110.00; list 0 keeps the
                            // base price.
                            val precioSql =
                                "ROUND(IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio)*(1+CASE " +
                                    lista + " WHEN 1 THEN IFNULL(a.precio2,0) " +
                                    "WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) " +
                                    "WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) " +
                                    "ELSE 0 END/100),2)"
                            val codigos = buildList {
                                for (index in 0 until partidas.length()) {
                                    add(partidas.getJSONObject(index).getString("codigo"))
                                }
                            }
                            // One placeholder per line item, in the same order as the codes added
                            // after the four company and warehouse values.
                            val marcadores = codigos.joinToString(",") { "%s" }
                            val productos = servidor.consultar(
                                "SELECT a.codigo,a.nombre,$precioSql precio," +
                                    "COALESCE(a.codigodesactivado,0) desactivado," +
                                    "COALESCE(a.soloalmacen,1) disponible " +
                                    "FROM almacen a " +
                                    "LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s " +
                                    "LEFT JOIN precios pr ON pr.codigo=a.codigo " +
                                    "AND pr.idempresa=%s AND pr.idbodega=%s " +
                                    "WHERE a.codigo IN ($marcadores)",
                                listOf(empresa, bodega, empresa, bodega) + codigos
                            ).associateBy { it["codigo"].toString() }
                            val observaciones = mutableListOf<String>()
                            for (index in 0 until partidas.length()) {
                                val partida = partidas.getJSONObject(index)
                                val codigo = partida.getString("codigo")
                                val producto = productos[codigo]
                                val desactivado = producto?.get("desactivado").toString()
                                    .toBigDecimalOrNull()
                                val disponible = producto?.get("disponible").toString()
                                    .toBigDecimalOrNull()
                                // A line item is flagged when its product is missing, deactivated,
                                // or does not have `soloalmacen` equal to 1; every line is still
                                // checked, so the review note lists all problems at once.
                                if (producto == null ||
                                    desactivado == null || desactivado.compareTo(BigDecimal.ZERO) != 0 ||
                                    disponible == null || disponible.compareTo(BigDecimal.ONE) != 0
                                ) {
                                    observaciones += "$codigo: producto no disponible"
                                    continue
                                }
                                val precioActual = producto["precio"].toString()
                                    .toBigDecimalOrNull()
                                // Up to half a cent of difference is allowed: a saved 10.00
                                // against a current 10.004 passes, against 10.01 it is flagged.
                                if (precioActual == null ||
                                    precioActual.subtract(BigDecimal(partida.getString("precio"))).abs() >
                                    BigDecimal("0.005")
                                ) {
                                    observaciones += "$codigo: cambió el precio"
                                }
                            }
                            // Any flagged line sends the whole order to review; the joined notes
                            // are cut to 900 characters.
                            if (observaciones.isNotEmpty()) {
                                local.revisar(
                                    uuid,
                                    "Revisión de oficina: ${
                                        observaciones.joinToString("; ").take(900)
                                    }. Se conserva lo solicitado por el cliente."
                                )
                                continue
                            }
                            // The visit is confirmed on the server before the order itself is
                            // saved.
                            RutaGpsLocal(context).use { gps ->
                                gps.confirmarVisita(
                                    pedido.getString("visita"),
                                    pedido.getString("cierre_punto"),
                                    servidor
                                )
                            }

                            // The server row that `guardar` returns is what `confirmar` stores
                            // locally.
                            val remoto = RutaSqlDirecto.guardar(servidor, pedido, pin)
                            local.confirmar(uuid, remoto)
                        } catch (e: Exception) {
                            // Los errores de datos del pedido pasan a revisión; los demás se reintentan
                            // y la conexión se aplaza durante esta pasada.
                            val mensaje = e.message.orEmpty()
                            // A blank stored PIN or a malformed stored field (IllegalArgumentException
                            // or JSONException) and these message fragments send an order to review.
                            // Every other failure is retried.
                            val problemaPedido =
                                e is IllegalArgumentException || e is JSONException ||
                                    mensaje.contains("Producto, cantidad o precio") ||
                                    mensaje.contains("identificador", ignoreCase = true) ||
                                    mensaje.contains(
                                        "sesión del vendedor",
                                        ignoreCase = true
                                    )
                            if (problemaPedido) {
                                local.revisar(
                                    uuid,
                                    "El pedido requiere revisión en oficina; tus productos y cantidades se conservan."
                                )
                            } else {
                                // The order stays pending. Its connection is marked and deferred,
                                // and its manager is stopped and dropped, so the remaining orders
                                // on that connection wait for a later pass.
                                local.reintentar(uuid)
                                conexion?.let {
                                    val llave = RutaOfflineLocal.cfgKey(it)
                                    conexionesNoDisponibles.add(llave)
                                    local.aplazarConexion(it)
                                    runCatching { servidores.remove(llave)?.detener() }
                                }
                            }
                        }
                    }
                } }
                // GPS data is synced after every pass, even when the order loop failed; its own
                // failures are dropped.
                runCatching { RutaGpsLocal(context).use { it.sincronizar() } }
            } finally {
                // Stops every server manager still open, whether the pass ended normally or with
                // an error.
                servidores.values.forEach { runCatching { it.detener() } }
                // Cleared before `terminar` runs, so a new pass can be queued from inside that
                // callback.
                activo.set(false)
                terminar()
            }
        }
    }

}
