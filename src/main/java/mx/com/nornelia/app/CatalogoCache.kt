/*
 * Caches a JSON array fetched by a caller-supplied loader, after shrinking the embedded data-URI
 * images in it to small JPEG thumbnails. Lookups try an access-ordered in-memory map first, then a
 * file in the given directory, and only then call the loader. Entries count as fresh for 300,000
 * ms. Memory is capped at 8 MiB and disk at 64 MiB, with sizes estimated as two bytes per
 * character. Public methods are synchronized on the instance, so the map and byte counter change
 * under one lock.
 */
package mx.com.nornelia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Base64
import mx.com.nornelia.shared.Imagenes
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min

class CatalogoCache(private val directory: File) {
    private val ttl = 300_000L
    /**
     * The true flag orders entries by access, so the first entry is always the least recently
     * read.
     */
    private val memory = LinkedHashMap<String, Pair<Long, String>>(16, 0.75f, true)
    private var memoryBytes = 0L

    @Synchronized
    fun get(scope: String, payload: String, load: () -> String): String {
        // The SHA-256 hex key doubles as the cache file name.
        val key = hash("miniatura-v2:$scope:$payload")
        val now = System.currentTimeMillis()
        // Age must be between 0 and ttl-1 ms, so an entry stamped in the future counts as stale.
        memory[key]?.takeIf { now - it.first in 0 until ttl }?.let { return it.second }
        memory[key]?.let {
            memoryBytes -= it.second.length * 2L
            memory.remove(key)
        }
        directory.mkdirs()
        val file = File(directory, key)
        // Files over 12 MiB are not read.
        if (file.isFile && now - file.lastModified() in 0 until ttl && file.length() <= 12_582_912L) {
            // Parsing with JSONArray only validates the text; a corrupt file falls through to a
            // fresh load.
            runCatching { file.readText().also(::JSONArray) }.getOrNull()?.let {
                remember(key, file.lastModified(), it)
                return it
            }
        }
        val value = miniaturas(load())
        // A value over 12 MiB is returned but cached neither in memory nor on disk.
        if (value.length * 2L <= 12_582_912L) {
            runCatching {
                // Writing a temp file and renaming it keeps readers from seeing a half-written
                // file; disk errors are swallowed and memory caching still happens.
                val tmp = File(directory, "$key.tmp")
                tmp.writeText(value)
                if (!tmp.renameTo(file)) {
                    file.writeText(value)
                    tmp.delete()
                }
            }
            remember(key, now, value)
            trimDisk(now)
        }
        return value
    }

    private fun miniaturas(json: String): String {
        val filas = JSONArray(json)
        for (index in 0 until filas.length()) {
            val fila = filas.getJSONObject(index)
            // Any failure for one image leaves that field unchanged.
            listOf("foto", "imagen", "logo").forEach { clave ->
                fila.optString(clave).takeIf { it.isNotBlank() }?.let { imagen ->
                    runCatching {
                        val source = Imagenes.uri(imagen)
                        if (source.startsWith("data:image/")) {
                            val bytes = Base64.decode(source.substringAfter("base64,"), Base64.DEFAULT)
                            // The first pass reads only dimensions, without allocating pixels.
                            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                            if (options.outWidth > 0 && options.outHeight > 0) {
                                var scale = 1
                                // Example: for 3000 px, 3000/4 is 750 and 3000/8 is 375, so scale
                                // becomes 8.
                                while (max(options.outWidth, options.outHeight) / scale > 640) scale *= 2
                                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = scale })
                                if (decoded != null) {
                                    // The longest side is scaled to 320 and never enlarged, so
                                    // 375×250 becomes 320×213.
                                    val factor = min(1.0, 320.0 / maxOf(decoded.width, decoded.height))
                                    val output = Bitmap.createBitmap(max(1, (decoded.width * factor).toInt()), max(1, (decoded.height * factor).toInt()), Bitmap.Config.RGB_565)
                                    Canvas(output).apply {
                                        // RGB_565 has no alpha, so transparent areas come out
                                        // white.
                                        drawColor(Color.WHITE)
                                        drawBitmap(decoded, null, Rect(0, 0, output.width, output.height), Paint(Paint.FILTER_BITMAP_FLAG))
                                    }
                                    val body = ByteArrayOutputStream()
                                    output.compress(Bitmap.CompressFormat.JPEG, 78, body)
                                    decoded.recycle(); output.recycle()
                                    // The field now holds bare base64 JPEG data, without the data:
                                    // prefix.
                                    fila.put(clave, Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP))
                                }
                            }
                        }
                    }
                }
            }
        }
        return filas.toString()
    }

    private fun remember(key: String, time: Long, value: String) {
        memory.remove(key)?.let { memoryBytes -= it.second.length * 2L }
        // Values over 8 MiB are not kept in memory.
        if (value.length * 2L > 8_388_608L) return
        memory[key] = time to value
        memoryBytes += value.length * 2L
        // Expulsa las entradas usadas hace más tiempo hasta volver al límite de memoria.
        while (memoryBytes > 8_388_608L && memory.isNotEmpty()) {
            val oldest = memory.entries.first()
            memoryBytes -= oldest.value.second.length * 2L
            memory.remove(oldest.key)
        }
    }

    private fun trimDisk(now: Long) {
        // Files are sorted oldest first, so the size cap deletes the oldest files before newer
        // ones.
        val files = directory.listFiles()?.filter(File::isFile).orEmpty().sortedBy(File::lastModified)
        var total = files.sumOf(File::length)
        files.forEach { file ->
            if (now - file.lastModified() > ttl || total > 67_108_864L) {
                val size = file.length()
                if (file.delete()) total -= size
            }
        }
    }

    @Synchronized
    fun clear() {
        memory.clear(); memoryBytes = 0L
        directory.listFiles()?.filter(File::isFile).orEmpty().forEach(File::delete)
    }

    companion object {
        /**
         * Returns 64 lowercase hex characters.
         */
        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
