package mx.com.nornelia.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.net.ConnectException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

/**
 * Las operaciones `ruta…` de Ventas en ruta: el recorrido GPS (LocationManager, guardado en [RutaGpsLocal] y subido
 * con sus visitas), el QR del cliente, la copia sin conexión y el pedido, guardado en el servidor o encolado.
 */
class PlataformaRuta(private val actividad: MainActivity, private val servidor: ServidorMovilManager, private val conexion: () -> ConexionMovil) {
    private val ubicaciones = actividad.getSystemService(LocationManager::class.java)!!
    @Volatile private var escuchando = false
    /** La última ubicación recibida mientras se escucha. */
    @Volatile private var fix: Location? = null
    private val oyente = LocationListener { l -> fix = l; gps { it.continuar(punto(l)) } }

    fun call(op: String, p: JSONObject): String = when (op) {
        "rutaGpsStatus" -> estado()
        "rutaGpsStart" -> iniciar(p)
        "rutaGpsStop" -> { detener(); gps { it.continuar(null, utc(System.currentTimeMillis())) }; RutaOfflineSync.solicitar(actividad); estado() }
        "rutaGpsPause" -> { detener(); estado() }
        "rutaGpsSync" -> { RutaOfflineSync.solicitar(actividad); estado() }
        "rutaUbicacionActualizar" -> { actualizar(); estado() }
        "rutaVisitaGuardar" -> visita(p)
        "rutaClienteQrLeer" -> JSONObject().put("id", ClienteQrCrypto.leer(p.getString("codigo"), p.getString("clave")))
        "rutaOfflineDescargar" -> local { it.descargar(conexion(), p.getJSONObject("terminal"), p.getJSONObject("empleado"), p.getString("pin"), p.optBoolean("fotos"), actividad::progreso) }
        "rutaOfflineDetalle" -> local { it.detalle(conexion(), p.getString("uuid")) } ?: JSONObject()
        "rutaGuardarDirecto" -> guardar(p.getJSONObject("pedido"), p.getString("pin"))
        else -> throw UnsupportedOperationException("Operación no disponible en el teléfono: $op")
    }.toString()

    private fun <T> gps(f: (RutaGpsLocal) -> T) = RutaGpsLocal(actividad).use(f)
    private fun <T> local(f: (RutaOfflineLocal) -> T) = RutaOfflineLocal(actividad).use(f)

    /** El recorrido abierto más reciente, aunque no se escuche (pausado o de otro vendedor), con la ubicación si se escucha. */
    private fun estado(): JSONObject {
        val (r, enviado) = gps { it.ultimo() } ?: (JSONObject() to false)
        val abierto = r.has("uuid") && r.optString("fin").isBlank()
        val json = JSONObject().put("activo", escuchando && abierto).put("abierto", abierto).put("enviado", enviado)
        if (abierto) listOf("uuid", "dispositivo", "empresa", "bodega", "caja", "empleado").forEach { json.put(it, r.opt(it)) }
        val l = fix
        if (escuchando && abierto && l != null) json.put("latitud", l.latitude).put("longitud", l.longitude)
            .put("precision", l.accuracy.toDouble()).put("antiguedad_seg", (System.currentTimeMillis() - l.time) / 1000)
        return json
    }

    /** Sin permiso de ubicación precisa se pide y no se inicia; un recorrido abierto se continúa. */
    private fun iniciar(p: JSONObject): JSONObject {
        if (actividad.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            actividad.runOnUiThread { actividad.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), PERMISO) }
            return estado()
        }
        if (gps { it.ultimo() }?.first?.optString("fin")?.isBlank() != true) gps {
            it.registrar(conexion(), JSONObject().put("uuid", uuid()).put("dispositivo", p.getString("dispositivo")).put("empresa", p.getInt("empresa"))
                .put("bodega", p.getInt("bodega")).put("caja", p.getInt("caja")).put("empleado", p.getLong("empleado")).put("inicio", utc(System.currentTimeMillis())), p.getString("pin"))
        }
        if (!escuchando) { ubicaciones.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, oyente, Looper.getMainLooper()); escuchando = true }
        return estado()
    }

    fun detener() { if (escuchando) ubicaciones.removeUpdates(oyente); escuchando = false; fix = null }

    private fun actualizar() {
        if (!escuchando) return
        val l = runCatching { ubicaciones.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull() ?: return
        if (l.time > (fix?.time ?: 0L)) fix = l
    }

    private fun punto(l: Location) = JSONObject().put("uuid", uuid()).put("fecha", utc(l.time)).put("latitud", l.latitude).put("longitud", l.longitude)
        .put("precision", l.accuracy.toDouble()).put("proveedor", l.provider ?: "gps").apply {
            if (l.hasAltitude()) put("altitud", l.altitude); if (l.hasSpeed()) put("velocidad", l.speed.toDouble()); if (l.hasBearing()) put("rumbo", l.bearing.toDouble())
        }

    /** La llegada o salida es un punto del recorrido con la visita; se intenta subir ya y, si no, viaja con el pedido o la sincronización. */
    private fun visita(p: JSONObject): JSONObject {
        val l = fix?.takeIf { escuchando } ?: error("Activa la ubicación y espera a que el teléfono te localice para continuar.")
        val punto = punto(l).put("uuid", p.getString("uuid")).put("cliente", p.optLong("cliente")).put("cliente_temporal", p.optBoolean("cliente_temporal"))
            .put("nombre_cliente", p.optString("nombre_cliente")).put("pedido", p.getString("pedido")).put("visita", p.getString("visita"))
            .put("tipo_visita", p.getString("tipo")).put("con_pedido", p.optBoolean("con_pedido")).put("fecha_visita", utc(System.currentTimeMillis()))
        check(gps { it.continuar(punto) }) { "Activa tu ubicación para iniciar el recorrido." }
        if (servidor.estaIniciado) runCatching { gps { it.confirmarVisita(p.getString("visita"), p.getString("uuid"), servidor) } }
        return punto
    }

    /** Con servidor se guarda ahí tras subir la visita; sin él se encola para RutaOfflineSync. Otros errores se muestran. */
    private fun guardar(pedido: JSONObject, pin: String): JSONObject {
        val cfg = conexion()
        try {
            if (!servidor.estaIniciado && !servidor.iniciar(cfg)) throw ConnectException(servidor.ultimoErrorConexion)
            gps { it.confirmarVisita(pedido.getString("visita"), pedido.optString("cierre_punto"), servidor) }
            return RutaSqlDirecto.guardar(servidor, pedido, pin)
        } catch (e: Exception) {
            if (!e.perdioConexion()) throw e
        }
        return local { it.encolar(cfg, pedido, pin) }
    }

    companion object {
        const val PERMISO = 0x6b5
        private val formato = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
        /** MariaDB en modo estricto rechaza `T…Z` en DATETIME(3): se envía UTC con espacio y milisegundos. */
        fun utc(ms: Long): String = formato.format(Instant.ofEpochMilli(ms))
        private fun uuid() = UUID.randomUUID().toString().replace("-", "")
    }
}
