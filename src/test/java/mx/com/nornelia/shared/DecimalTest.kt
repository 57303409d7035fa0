/*
 * Checks Decimal, a fixed four-decimal number that rounds half away from zero and throws
 * IllegalArgumentException on bad text, division by zero or overflow. It also checks Existencia,
 * which keeps six decimals and rounds by magnitude at a chosen number of places.
 */
package mx.com.nornelia.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DecimalTest {
    private fun d(s: String) = Decimal.parse(s)

    @Test fun parseRedondeaElQuintoDecimalYRechazaOtrosFormatos() {
        // The fifth decimal 5 rounds away from zero: 1.23455 gives 1.2346, and −1.23455 gives
        // −1.2346.
        assertEquals("1.2346", d("1.23455").sql())
        assertEquals("-1.2346", d("-1.23455").sql())
        assertEquals("2.0000", d(" +2 ").sql())
        // Empty text, exponents, comma decimals, a leading dot, letters and 16 integer digits are
        // all refused.
        listOf("", "1e3", "1,5", ".5", "abc", "1000000000000000").forEach { assertThrows(IllegalArgumentException::class.java) { d(it) } }
    }

    @Test fun productoYCocienteRedondeanLaMitadHaciaArriba() {
        // 0.01 × 0.005 = 0.00005, which rounds up to 0.0001.
        assertEquals("0.0001", (d("0.01") * d("0.005")).sql())
        assertEquals("-3.7500", (d("-2.5") * d("1.5")).sql())
        assertEquals("0.6667", (d("2") / d("3")).sql())
        assertEquals("-0.3333", (d("-1") / d("3")).sql())
        // Decimal(1) is one unit of 0.0001. Halving it gives 0.00005, which rounds to 0.0001.
        assertEquals("0.0001", (Decimal(1) / d("2")).sql())
        assertThrows(IllegalArgumentException::class.java) { d("1") / Decimal.ZERO }
        // Both the sum and the product overflow the Long range and throw.
        assertThrows(IllegalArgumentException::class.java) { Decimal(Long.MAX_VALUE) + Decimal(1) }
        assertThrows(IllegalArgumentException::class.java) { Decimal(Long.MAX_VALUE / 2) * d("3") }
    }

    @Test fun dineroRedondeaACentavos() {
        // money rounds to cents half away from zero: −1234.565 gives −$1234.57.
        assertEquals("-$1234.57", d("-1234.565").money())
        assertEquals("$0.00", d("0.004").money())
        // 3.35 × 3 = 10.05 exactly, with no binary-fraction drift.
        assertEquals("$10.05", (d("3.35") * d("3")).money())
    }

    @Test fun existenciaUsaSeisDecimalesYRedondeaPorMagnitud() {
        assertEquals("2.500000", Existencia.parse("2.5").sql())
        assertEquals("0.000001", Existencia.parse("0.0000005").sql())
        // The seventh decimal decides: 0.0000005 rounds up, and 0.00000049 rounds down to 0.
        assertEquals("0.000000", Existencia.parse("0.00000049").sql())
        assertEquals("-0.500000", Existencia.parse("-0.5").sql())
        // Blank text reads as zero.
        assertEquals("0.000000", Existencia.parse(" ").sql())
        assertEquals("1.000000", (Existencia.parse("2.5") - Existencia.parse("1.5")).sql())
        // redondear(n) rounds half away from zero at n places: 0.045 → 0.05, −1.25 → −1.3, 2.5 →
        // 3.
        assertEquals("0.050000", Existencia.parse("0.045").redondear(2).sql())
        assertEquals("-1.300000", Existencia.parse("-1.25").redondear(1).sql())
        assertEquals("3.000000", Existencia.parse("2.5").redondear(0).sql())
        // 13 integer digits is too many for Existencia.
        listOf("1e3", "abc", "9000000000001").forEach { assertThrows(IllegalArgumentException::class.java) { Existencia.parse(it) } }
    }
}
