/*
 * Speaks the MySQL wire protocol through a Plataforma that only moves bytes: each read, write, TLS
 * upgrade and hash is a named transport call with Base64 data. execute and executeBatch first call
 * conectar, which keeps the session when the cfg JSON is identical and otherwise logs in again.
 * The SQL, with its placeholders replaced by literals, then goes out as one text command. The
 * state in secuencia, estado and capacidades is shared by every step. A failed transport call
 * drops the session, so the next call reconnects.
 */
package mx.com.nornelia.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.sql.SQLException
import java.util.Base64
import mx.com.nornelia.shared.Plataforma
import org.json.JSONArray
import org.json.JSONObject

/**
 * MySQL/MariaDB client protocol (handshake v10, text protocol) over the transport's mysql* ops.
 * Logs in with mysql_native_password or caching_sha2_password; any other plugin fails with
 * "autenticación SQL no compatible" so SqlDirectoAndroid falls back to JDBC. The link goes through
 * TLS whenever the server offers it; a login that needs TLS on a server without it fails with
 * "exige TLS", which also sends SqlDirectoAndroid to JDBC. Parameters (`?`) are sent as escaped
 * literals; rows come back keyed by column label, numeric columns as numbers, binary as Base64.
 */
internal class MySqlAndroidClient(private val transporte: Plataforma) {
    /**
     * filas is the first result set of a command, or null when only OK packets came back;
     * afectadas is summed and id keeps the last nonzero insert id.
     */
    private class Respuesta(val filas: JSONArray?, val afectadas: Long, val id: Long)
    private class Columna(val nombre: String, val tipo: Int, val juego: Int)
    /**
     * Reads little-endian integers and byte runs from one packet, advancing p; reading past the
     * end throws.
     */
    private class Lector(val b: ByteArray, var p: Int = 0) {
        val resto get() = b.size - p
        fun u8() = b[p++].toInt() and 0xff
        fun u16() = u8() or (u8() shl 8)
        fun u32() = u16().toLong() or (u16().toLong() shl 16)
        fun bytes(n: Int) = b.copyOfRange(p, p + n).also { p += n }
        /**
         * Takes the bytes up to the next 0 and skips that 0; with no 0, it takes the rest of the
         * packet.
         */
        fun cero() = bytes(((p until b.size).firstOrNull { b[it] == 0.toByte() } ?: b.size) - p).also { if (p < b.size) p++ }
        /**
         * A first byte below 0xfc is the value itself; 0xfc, 0xfd and 0xfe are followed by 2, 3
         * and 8 bytes. For example, fc 2c 01 gives 300.
         */
        fun lenenc(): Long = when (val c = u8()) { 0xfc -> u16().toLong(); 0xfd -> u16().toLong() or (u8().toLong() shl 16); 0xfe -> u32() or (u32() shl 32); else -> c.toLong() }
        fun texto() = bytes(lenenc().toInt())
    }

    /** The cfg JSON of the open, authenticated connection; null when there is none. */
    private var sesion: String? = null
    /**
     * These are the flags agreed at login; resultado checks DEPRECATE_EOF in them.
     */
    private var capacidades = 0
    /**
     * These are the server status flags from the last OK or EOF packet; MORE_RESULTS drives
     * consulta's loop and NO_BACKSLASH_ESCAPES drives cadena.
     */
    private var estado = 0
    /**
     * This is the packet sequence id, checked on every read and stamped on every write; it wraps
     * at 256.
     */
    private var secuencia = 0

    /**
     * escritura only chooses the answer: a JSON array of row objects, or {filas, insertID}; the
     * SQL runs the same either way.
     */
    fun execute(cfgJson: String, sql: String, paramsJson: String, escritura: Boolean): String {
        conectar(cfgJson)
        val r = consulta(sustituir(sql, JSONArray(paramsJson)))
        return if (escritura) JSONObject().put("filas", r.afectadas).put("insertID", r.id).toString() else (r.filas ?: JSONArray()).toString()
    }

    /** Runs every step in one transaction; a failing step rolls all back and fails with its `error`. */
    fun executeBatch(cfgJson: String, pasosJson: String): String {
        conectar(cfgJson)
        // Each step has sql, optional parametros, and an error text that names the step if it
        // fails.
        val pasos = JSONArray(pasosJson); var filas = 0L; var id = 0L
        consulta("START TRANSACTION")
        try {
            for (i in 0 until pasos.length()) {
                val paso = pasos.getJSONObject(i)
                val r = try { consulta(sustituir(paso.getString("sql"), paso.optJSONArray("parametros") ?: JSONArray())) } catch (e: Exception) {
                    throw SqlMovilException("${paso.optString("error")}. El pedido o lote no se confirmó; puedes reintentarlo.", e)
                }
                // For example, steps with insert ids 0, 17 and 0 leave id at 17.
                filas += r.afectadas; if (r.id != 0L) id = r.id
            }
            consulta("COMMIT")
        } catch (e: Exception) {
            // A failing ROLLBACK is ignored, so the original error is the one rethrown.
            runCatching { consulta("ROLLBACK") }; throw e
        }
        return JSONObject().put("filas", filas).put("insertID", id).toString()
    }

    /**
     * Sends COM_PING and is true only when an OK packet comes back; any failure gives false.
     */
    fun comprobar(): Boolean = sesion != null && runCatching { comando(0x0e); leerPaquete()[0] == 0.toByte() }.getOrDefault(false)

    fun cerrar() {
        // COM_QUIT is only sent on a logged-in session, and no reply is read; the transport is
        // closed in every case.
        if (sesion != null) runCatching { comando(0x01) }
        sesion = null
        runCatching { transporte.call("mysqlClose", "{}") }
    }

    /** A failed transport op leaves the connection unusable: it is closed and the error is an IOException. */
    private fun op(nombre: String, datos: JSONObject): JSONObject = try { JSONObject(transporte.call(nombre, datos.toString())) } catch (e: Exception) {
        // Clearing sesion makes the next conectar log in again instead of reusing a dead link.
        sesion = null; runCatching { transporte.call("mysqlClose", "{}") }
        throw e as? IOException ?: IOException(e.message ?: "Falló la conexión SQL", e)
    }

    /**
     * A zero-length read skips the transport, which empty packets need.
     */
    private fun leer(n: Int): ByteArray = if (n == 0) ByteArray(0) else Base64.getDecoder().decode(op("mysqlRead", JSONObject().put("count", n)).getString("data"))

    /**
     * Each frame has a 3-byte little-endian length and a sequence byte. For example, 05 00 00 01
     * means 5 bytes with sequence 1. A payload of exactly 0xffffff continues in the next frame,
     * and the frames are joined.
     */
    private fun leerPaquete(): ByteArray {
        val salida = ByteArrayOutputStream()
        do {
            val h = leer(4)
            val largo = (h[0].toInt() and 0xff) or ((h[1].toInt() and 0xff) shl 8) or ((h[2].toInt() and 0xff) shl 16)
            // A mismatch means the stream is out of step, so the link is closed rather than read
            // further.
            if ((h[3].toInt() and 0xff) != secuencia) throw IOException("Paquete MySQL fuera de secuencia").also { cerrar() }
            secuencia = (secuencia + 1) and 0xff
            salida.write(leer(largo))
        } while (largo == 0xffffff)
        return salida.toByteArray()
    }

    /**
     * Splits data into frames of at most 0xffffff bytes and sends them all in one mysqlWrite. A
     * size that is an exact multiple of 0xffffff ends with an empty frame, because the loop runs
     * again after a full one.
     */
    private fun escribir(datos: ByteArray) {
        val salida = ByteArrayOutputStream(); var pos = 0
        do {
            val n = minOf(0xffffff, datos.size - pos)
            salida.write(n and 0xff); salida.write((n shr 8) and 0xff); salida.write(n shr 16); salida.write(secuencia)
            secuencia = (secuencia + 1) and 0xff
            salida.write(datos, pos, n); pos += n
        } while (n == 0xffffff)
        op("mysqlWrite", JSONObject().put("data", Base64.getEncoder().encodeToString(salida.toByteArray())))
    }

    /**
     * Every new command starts its sequence at 0; the replies then continue from 1.
     */
    private fun comando(tipo: Int, cuerpo: ByteArray = ByteArray(0)) { secuencia = 0; escribir(byteArrayOf(tipo.toByte()) + cuerpo) }

    /**
     * An error packet holds 0xff, a 2-byte code, an optional '#' with a 5-character SQLSTATE, and
     * then the message; without the '#', the state is HY000.
     */
    private fun error(p: ByteArray): SQLException {
        val l = Lector(p, 1); val codigo = l.u16()
        val estadoSql = if (l.resto > 5 && p[l.p] == '#'.code.toByte()) String(l.bytes(6), Charsets.US_ASCII).substring(1) else "HY000"
        return SQLException(String(l.bytes(l.resto), Charsets.UTF_8), estadoSql, codigo)
    }

    private fun conectar(cfgJson: String) {
        // The whole cfg string is compared, so any difference, even in key order, causes a new
        // login.
        if (sesion == cfgJson) return
        cerrar()
        val cfg = JSONObject(cfgJson); val host = cfg.getString("host")
        try {
            op("mysqlOpen", JSONObject().put("host", host).put("port", cfg.optInt("puerto", 3306)))
            secuencia = 0
            val saludo = leerPaquete()
            if (saludo[0] == 0xff.toByte()) throw error(saludo)
            val l = Lector(saludo)
            if (l.u8() != 10) throw IOException("Protocolo MySQL no compatible")
            // Skips the server version string and the 4-byte connection id.
            l.cero(); l.bytes(4)
            // The first 8 bytes of the scramble, then one filler byte.
            var semilla = l.bytes(8); l.u8()
            var servidor = l.u16(); var plugin = "mysql_native_password"
            if (l.resto > 0) {
                // Skips the charset and status bytes, adds the upper capability bits, and skips
                // the auth-data length byte and 10 reserved bytes.
                l.u8(); l.u16(); servidor = servidor or (l.u16() shl 16); l.bytes(11)
                // The remaining 12 scramble bytes make a 20-byte seed; the byte after them is
                // skipped.
                if (servidor and SECURE_CONNECTION != 0) semilla += l.bytes(12).also { l.u8() }
                if (servidor and PLUGIN_AUTH != 0) plugin = String(l.cero(), Charsets.UTF_8)
            }
            if (servidor and PROTOCOL_41 == 0) throw IOException("Versión de MySQL no compatible")
            val base = cfg.optString("baseDatos")
            // Only flags that both sides support are kept, and CONNECT_WITH_DB is added only when
            // a database is named.
            capacidades = servidor and (CLIENTE or if (base.isBlank()) 0 else CONNECT_WITH_DB)
            val tls = servidor and SSL != 0
            if (tls) capacidades = capacidades or SSL
            // The fixed start of the handshake response: capabilities, a 16 MiB maximum packet
            // size, character set id 45 and 23 zero bytes.
            val inicio = ByteArrayOutputStream().apply { entero(capacidades); entero(1 shl 24); write(45); write(ByteArray(23)) }
            if (tls) {
                // With TLS, this start alone goes out as the SSL request; after the upgrade, the
                // full response continues on the encrypted link with the next sequence number.
                escribir(inicio.toByteArray())
                op("mysqlTls", JSONObject().put("host", host))
            }
            // A plugin this client cannot answer is swapped for mysql_native_password; the server
            // can still ask for a switch in autenticar.
            if (plugin !in PLUGINS) plugin = "mysql_native_password"
            val clave = cfg.optString("clave")
            val respuesta = respuesta(plugin, semilla, clave)
            escribir(inicio.apply {
                write(cfg.optString("usuario").toByteArray(Charsets.UTF_8)); write(0)
                // The length is written as a single byte, which fits the 0, 20 or 32 bytes that
                // respuesta returns.
                write(respuesta.size); write(respuesta)
                if (capacidades and CONNECT_WITH_DB != 0) { write(base.toByteArray(Charsets.UTF_8)); write(0) }
                if (capacidades and PLUGIN_AUTH != 0) { write(plugin.toByteArray()); write(0) }
            }.toByteArray())
            if (!autenticar(plugin, clave, tls)) throw SqlMovilException("El servidor MySQL exige TLS para esta cuenta.")
            // Tells the transport that the login has finished.
            op("mysqlAuthenticated", JSONObject())
            sesion = cfgJson
        } catch (e: Exception) {
            // Any failure closes the half-open link before the error is rethrown.
            cerrar(); throw e
        }
    }

    /** False when the server needs TLS for this login and the link has none. */
    private fun autenticar(inicial: String, clave: String, tls: Boolean): Boolean {
        var plugin = inicial
        while (true) {
            val p = leerPaquete()
            when (p[0].toInt() and 0xff) {
                // An OK packet ends the login and keeps its status flags for cadena.
                0x00 -> { estado = Lector(p, 1).run { lenenc(); lenenc(); u16() }; return true }
                // Error 3159 without TLS means the account needs a secure link; it becomes false,
                // not an exception.
                0xff -> { val e = error(p); if (e.errorCode == 3159 && !tls) return false; throw e }
                // An auth switch names a new plugin and a new seed; a trailing 0 on the seed is
                // dropped before answering.
                0xfe -> {
                    val l = Lector(p, 1); plugin = String(l.cero(), Charsets.UTF_8)
                    val semilla = l.bytes(l.resto).let { if (it.lastOrNull() == 0.toByte()) it.copyOf(it.size - 1) else it }
                    escribir(respuesta(plugin, semilla, clave))
                }
                // For caching_sha2_password, a byte of 3 means the cached fast login passed and an
                // OK follows. Any other byte asks for the password itself, which is sent in clear
                // with a trailing 0, and only over TLS.
                0x01 -> when {
                    plugin != "caching_sha2_password" || p.size < 2 -> throw SqlMovilException("MySQL pidió un paso de autenticación SQL no compatible ($plugin).")
                    p[1] == 3.toByte() -> Unit
                    !tls -> return false
                    else -> escribir(clave.toByteArray(Charsets.UTF_8) + 0)
                }
                else -> throw IOException("Respuesta de acceso MySQL inesperada")
            }
        }
    }

    /**
     * native: SHA-1(pw) XOR SHA-1(seed + SHA-1(SHA-1(pw))); caching_sha2: SHA-256(pw) XOR
     * SHA-256(SHA-256(SHA-256(pw)) + seed). An empty password sends an empty answer.
     */
    private fun respuesta(plugin: String, semilla: ByteArray, clave: String): ByteArray {
        if (plugin !in PLUGINS) throw SqlMovilException("El usuario usa una autenticación SQL no compatible con el cliente nativo ($plugin).")
        if (clave.isEmpty()) return ByteArray(0)
        val algoritmo = if (plugin == "mysql_native_password") "SHA-1" else "SHA-256"
        val h1 = digest(algoritmo, clave.toByteArray(Charsets.UTF_8)); val h2 = digest(algoritmo, h1)
        val h3 = if (plugin == "mysql_native_password") digest(algoritmo, semilla + h2) else digest(algoritmo, h2 + semilla)
        return ByteArray(h1.size) { (h1[it].toInt() xor h3[it].toInt()).toByte() }
    }

    /**
     * The hash itself is computed by the transport's "digest" op.
     */
    private fun digest(algoritmo: String, datos: ByteArray): ByteArray = Base64.getDecoder().decode(
        op("digest", JSONObject().put("algorithm", algoritmo).put("data", Base64.getEncoder().encodeToString(datos))).getString("data")
    )

    /**
     * Sends COM_QUERY and reads one answer per result until the status no longer has MORE_RESULTS;
     * only the first result set is kept.
     */
    private fun consulta(sql: String): Respuesta {
        comando(0x03, sql.toByteArray(Charsets.UTF_8))
        var filas: JSONArray? = null; var afectadas = 0L; var id = 0L
        do {
            val p = leerPaquete()
            when (p[0].toInt() and 0xff) {
                // Affected rows add up across results, and a zero insert id does not overwrite an
                // earlier one.
                0x00 -> Lector(p, 1).run { afectadas += lenenc(); lenenc().let { if (it != 0L) id = it }; estado = u16() }
                0xff -> throw error(p)
                else -> resultado(Lector(p).lenenc().toInt()).let { if (filas == null) filas = it }
            }
        } while (estado and MORE_RESULTS != 0)
        return Respuesta(filas, afectadas, id)
    }

    /**
     * Reads n column definitions, then an EOF packet when DEPRECATE_EOF is off, then text rows
     * until EOF or OK.
     */
    private fun resultado(n: Int): JSONArray {
        val columnas = List(n) {
            // Skips catalog, schema, table and original table; the name kept is the column label,
            // and the original name and fixed-length field are skipped.
            val l = Lector(leerPaquete()); repeat(4) { l.texto() }
            val nombre = String(l.texto(), Charsets.UTF_8); l.texto(); l.lenenc()
            val juego = l.u16(); l.u32(); Columna(nombre, l.u8(), juego)
        }
        if (capacidades and DEPRECATE_EOF == 0) leerPaquete()
        val filas = JSONArray()
        while (true) {
            val p = leerPaquete()
            if (p[0] == 0xff.toByte()) throw error(p)
            // EOF, or the OK that replaces it: a row starting with 0xfe would be over 16 MiB.
            if (p[0] == 0xfe.toByte() && p.size < 0xffffff) {
                val l = Lector(p, 1)
                // The status flags come from the OK layout (after two lenenc fields) or the EOF
                // layout (after the warning count).
                estado = if (capacidades and DEPRECATE_EOF != 0) { l.lenenc(); l.lenenc(); l.u16() } else { l.u16(); l.u16() }
                return filas
            }
            val l = Lector(p); val fila = JSONObject()
            // A 0xfb byte marks a NULL; any other value is a length-encoded string. Duplicate
            // labels keep the last value.
            columnas.forEach { c -> fila.put(c.nombre, if (p[l.p] == 0xfb.toByte()) JSONObject.NULL.also { l.p++ } else valor(c, l.texto())) }
            filas.put(fila)
        }
    }

    /**
     * Integer types become Long, or BigDecimal when beyond Long, as with an unsigned
     * 18446744073709551615. BIT bytes fold big-endian, so 01 02 gives 258. Text with charset 63 is
     * binary and goes to Base64.
     */
    private fun valor(c: Columna, b: ByteArray): Any {
        val texto by lazy { String(b, Charsets.UTF_8) }
        return when (c.tipo) {
            1, 2, 3, 8, 9, 13 -> texto.toLongOrNull() ?: BigDecimal(texto)
            0, 246 -> BigDecimal(texto)
            4, 5 -> texto.toDouble()
            16 -> b.fold(0L) { a, x -> (a shl 8) or (x.toLong() and 0xff) }
            255 -> Base64.getEncoder().encodeToString(b)
            15, in 249..254 -> if (c.juego == 63) Base64.getEncoder().encodeToString(b) else texto
            else -> texto
        }
    }

    /**
     * Each placeholder is filled by its index; a missing index throws before anything is sent.
     * Booleans become 1 and 0, and numbers go unquoted.
     */
    private fun sustituir(sql: String, p: JSONArray) = ParametrosSql.reemplazar(sql, "?") {
        if (it >= p.length()) throw SqlMovilException("Faltan parámetros para la consulta SQL.")
        when (val v = p.opt(it)) {
            null, JSONObject.NULL -> "NULL"
            is Boolean -> if (v) "1" else "0"
            is BigDecimal -> v.toPlainString()
            is Number -> v.toString()
            else -> cadena(v.toString())
        }
    }

    /** A quoted string literal; with NO_BACKSLASH_ESCAPES only the quote is doubled. */
    private fun cadena(s: String) = buildString {
        append('\'')
        // O'Neil becomes 'O\'Neil', or 'O''Neil' when the last status had NO_BACKSLASH_ESCAPES.
        if (estado and NO_BACKSLASH_ESCAPES != 0) append(s.replace("'", "''")) else for (c in s) when (c) {
            '\\' -> append("\\\\"); '\'' -> append("\\'"); '"' -> append("\\\""); '\u0000' -> append("\\0")
            '\n' -> append("\\n"); '\r' -> append("\\r"); '\u001a' -> append("\\Z"); else -> append(c)
        }
        append('\'')
    }

    /**
     * Writes v as 4 little-endian bytes.
     */
    private fun ByteArrayOutputStream.entero(v: Int) { for (i in 0..3) write((v shr (8 * i)) and 0xff) }

    private companion object {
        /**
         * These are client capability flags.
         */
        const val CONNECT_WITH_DB = 0x8; const val PROTOCOL_41 = 0x200; const val SSL = 0x800
        const val SECURE_CONNECTION = 0x8000; const val PLUGIN_AUTH = 0x80000; const val DEPRECATE_EOF = 0x1000000
        /** LONG_PASSWORD, FOUND_ROWS (as the JDBC driver: UPDATE counts matched rows), LONG_FLAG,
         * PROTOCOL_41, TRANSACTIONS, SECURE_CONNECTION, MULTI_RESULTS, PLUGIN_AUTH, DEPRECATE_EOF. */
        const val CLIENTE = 0x1 or 0x2 or 0x4 or PROTOCOL_41 or 0x2000 or SECURE_CONNECTION or 0x20000 or PLUGIN_AUTH or DEPRECATE_EOF
        /**
         * These are server status bits, read from estado, not capability flags, even where the
         * values match CONNECT_WITH_DB and PROTOCOL_41.
         */
        const val MORE_RESULTS = 0x8; const val NO_BACKSLASH_ESCAPES = 0x200
        /**
         * These are the only plugins that respuesta can answer.
         */
        val PLUGINS = setOf("mysql_native_password", "caching_sha2_password")
    }
}
