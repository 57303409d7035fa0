package mx.com.nornelia.shared

import kotlin.math.abs
import kotlin.math.pow

/** Cantidad de inventario con hasta 6 decimales reales. Se guarda en microunidades de 1 / 1.000.000 para que
 *  sumas y restas sean exactas. */
data class Existencia(val micro: Long) {
    operator fun plus(b: Existencia) = Existencia(micro + b.micro)
    operator fun minus(b: Existencia) = Existencia(micro - b.micro)

    /** Texto exacto para SQL: entero + '.' + 6 decimales (p. ej. `2.500000`). */
    fun sql(): String {
        val a = abs(micro); val s = if (micro < 0) "-" else ""
        // Sign is added separately: for -500000 micro, integer division gives 0, so only the
        // prefix yields -0.500000.
        return "$s${a / 1_000_000}.${(a % 1_000_000).toString().padStart(6, '0')}"
    }

    /** Redondeo a [decimales] (media‑hacia‑arriba por magnitud): `0.045` a 2 → `0.05`, `-1.25` a 1 → `-1.3`. */
    fun redondear(decimales: Int): Existencia {
        require(decimales in 0..6)
        val div = 10.0.pow(6 - decimales).toLong()
        // Rounds the magnitude, then restores the sign. Example: 45000 micro to 2 places, div
        // 10000: (45000+5000)/10000*10000 = 50000.
        val a = abs(micro); val n = (a + div / 2) / div * div; val s = if (micro < 0) -1L else 1L
        return Existencia(n * s)
    }

    companion object {
        /** Convierte texto a cantidad de inventario (6 decimales, redondeando con el séptimo).
         *  Acepta punto decimal y signo ±. Sin notación científica. */
        fun parse(value: String): Existencia {
            // Blank input parses as zero.
            val t = value.trim().ifEmpty { "0" }
            require(Regex("[+-]?[0-9]+(\\.[0-9]+)?").matches(t)) { "Cantidad de inventario inválida" }
            val neg = t.startsWith('-')
            val cuerpo = t.removePrefix("-").removePrefix("+")
            val p = cuerpo.split('.')
            val entero = p[0].toLong()
            require(entero <= 9_000_000_000_000L) { "Cantidad fuera de rango" }   // holgura frente a Long (≈9.22e18)
            val dec = (p.getOrElse(1) { "" }).padEnd(7, '0')                      // un dígito de más = séptimo decimal real
            var micro = entero * 1_000_000 + dec.take(6).toLong()
            // After padding, dec always has at least seven digits; digits past the seventh are
            // ignored.
            if (dec[6].digitToInt() >= 5) micro++                                  // .0000005 en adelante → sube
            return Existencia(micro * if (neg) -1 else 1)
        }
    }
}
