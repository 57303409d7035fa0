package mx.com.nornelia.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import mx.com.nornelia.shared.RutaPlanSql
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each recorrido (its planGps header: uuid, dispositivo, empresa, bodega, caja, empleado,
 * inicio, fin) and its points, visit arrivals and closes included, until the server has them.
 */
class RutaGpsLocal(private val context: Context) :
    SQLiteOpenHelper(context, "ruta_gps.db", null, 1), Closeable {

    private val secure = SecureStore(context)

    override fun onCreate(db: SQLiteDatabase) {
        // version grows on every change of datos; enviada is the version the server last received.
        db.execSQL("CREATE TABLE recorridos(uuid TEXT PRIMARY KEY,datos TEXT NOT NULL,version INTEGER NOT NULL DEFAULT 1,enviada INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE puntos(uuid TEXT PRIMARY KEY,recorrido TEXT NOT NULL,datos TEXT NOT NULL,enviado INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE INDEX enviar_punto ON puntos(recorrido,enviado)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Stores a new recorrido with the connection and PIN it is sent with. */
    fun registrar(cfg: ConexionMovil, recorrido: JSONObject, pin: String) {
        val uuid = recorrido.getString("uuid")
        secure.set("ruta_gps_cfg_$uuid", cfg.json().toString())
        secure.set("ruta_gps_pin_$uuid", pin)
        guardar(recorrido, null)
    }

    /** Stores or updates the recorrido (a set fin closes it) and adds the point when given; a point already stored under its uuid is kept as it was. */
    private fun guardar(recorrido: JSONObject, punto: JSONObject?) {
        val uuid = recorrido.getString("uuid")
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("INSERT OR IGNORE INTO recorridos(uuid,datos) VALUES(?,?)", arrayOf(uuid, recorrido.toString()))
            db.execSQL("UPDATE recorridos SET datos=?,version=version+1 WHERE uuid=? AND datos<>?", arrayOf(recorrido.toString(), uuid, recorrido.toString()))
            if (punto != null) db.insertWithOnConflict("puntos", null, ContentValues().apply {
                put("uuid", punto.getString("uuid")); put("recorrido", uuid); put("datos", punto.toString())
            }, SQLiteDatabase.CONFLICT_IGNORE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** The newest recorrido as stored, and whether the server has all of it. */
    fun ultimo(): Pair<JSONObject, Boolean>? = readableDatabase.rawQuery(
        "SELECT datos,version=enviada AND NOT EXISTS(SELECT 1 FROM puntos WHERE recorrido=r.uuid AND enviado=0) FROM recorridos r ORDER BY rowid DESC LIMIT 1", null
    ).use { c -> if (c.moveToFirst()) JSONObject(c.getString(0)) to (c.getInt(1) == 1) else null }

    /**
     * Adds the point to the open recorrido, or closes it at fin; it keeps the connection and PIN it
     * was started with. False when no recorrido is open.
     */
    fun continuar(punto: JSONObject?, fin: String? = null): Boolean {
        val r = ultimo()?.first?.takeIf { it.optString("fin").isBlank() } ?: return false
        guardar(if (fin == null) r else r.put("fin", fin), punto)
        return true
    }

    /**
     * Sends the recorrido holding the visit's close (or arrival) point, through the order's own
     * server session, so the server has the visit before the order is saved.
     */
    fun confirmarVisita(visita: String, cierrePunto: String, servidor: ServidorMovilManager) {
        val recorrido = listOf(cierrePunto, visita).firstNotNullOfOrNull { punto ->
            readableDatabase.rawQuery("SELECT recorrido FROM puntos WHERE uuid=?", arrayOf(punto))
                .use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } ?: return
        enviar(recorrido, servidor)
    }

    /**
     * Sends every recorrido with unsent points or changes, oldest first, each over the connection
     * it was recorded with. One that fails does not hold back the rest; the first failure is
     * thrown at the end.
     */
    fun sincronizar() {
        val porEnviar = readableDatabase.rawQuery(
            "SELECT uuid FROM recorridos r WHERE version<>enviada OR EXISTS(SELECT 1 FROM puntos WHERE recorrido=r.uuid AND enviado=0) ORDER BY rowid", null
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        val servidores = mutableMapOf<String, ServidorMovilManager>()
        var fallo: Exception? = null
        try {
            for (uuid in porEnviar) try {
                val cfg = ConexionMovil.leer(JSONObject(secure.get("ruta_gps_cfg_$uuid")))
                val servidor = servidores.getOrPut(RutaOfflineLocal.cfgKey(cfg)) { ServidorMovilManager() }
                if (!servidor.estaIniciado && !servidor.iniciar(cfg)) throw SqlMovilException(servidor.ultimoErrorConexion)
                enviar(uuid, servidor)
            } catch (e: Exception) { if (fallo == null) fallo = e }
        } finally { servidores.values.forEach { runCatching { it.detener() } } }
        fallo?.let { throw it }
    }

    /**
     * Uploads the recorrido in batches of up to 100 points in the order they were recorded, each
     * batch in one transaction, and marks what the server confirmed.
     */
    private fun enviar(uuid: String, servidor: ServidorMovilManager) {
        val pin = secure.get("ruta_gps_pin_$uuid")
        while (true) {
            val (datos, version, enviada) = readableDatabase.rawQuery("SELECT datos,version,enviada FROM recorridos WHERE uuid=?", arrayOf(uuid))
                .use { c -> if (c.moveToFirst()) Triple(c.getString(0), c.getLong(1), c.getLong(2)) else return }
            val puntos = readableDatabase.rawQuery("SELECT uuid,datos FROM puntos WHERE recorrido=? AND enviado=0 ORDER BY rowid LIMIT 100", arrayOf(uuid))
                .use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to JSONObject(c.getString(1))) } }
            if (puntos.isEmpty() && version == enviada) return
            servidor.ejecutarLoteRuta(RutaSqlDirecto.pasos(RutaPlanSql.planGps(datos, JSONArray(puntos.map { it.second }).toString(), pin)))
            val db = writableDatabase
            db.beginTransaction()
            try {
                puntos.forEach { db.execSQL("UPDATE puntos SET enviado=1 WHERE uuid=?", arrayOf(it.first)) }
                db.execSQL("UPDATE recorridos SET enviada=? WHERE uuid=?", arrayOf(version, uuid))
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            if (puntos.size < 100) return
        }
    }
}
