/*
 * Exercises Json's parser and writer through exact round trips, number formatting without
 * exponents, the lenient readers that fall back to defaults, and rejected input. Each test calls
 * Json and the top-level readers directly.
 */
package mx.com.nornelia.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test fun vaYVuelveSinCambios() {
        val texto = """{"a":1,"b":-2.5,"c":[true,false,null],"d":"x\"\\\n\té\u0001/","e":{},"f":[]}"""
        val v = Json.obj(texto)
        assertEquals(1L, v["a"])
        assertEquals("x\"\\\n\té\u0001/", v["d"])
        assertEquals(texto, Json.stringify(v))
    }

    @Test fun numerosSinNotacionCientifica() {
        val m = Json.obj("""{"p":1.5E-5,"g":2.5e7,"n":12345678901234,"s":"0.1"}""")
        assertEquals("0.000015", text(m, "p"))
        // 1.5E-5 reads as 0.000015, which Decimal writes with four decimals as 0.0000.
        assertEquals("0.0000", Decimal.parse(text(m, "p")).sql())
        assertEquals("25000000", m.text("g"))
        assertEquals(12345678901234L, m.long("n"))
        // NaN has no JSON form, so it is written as null.
        assertEquals("""{"x":0.0001,"y":100000000,"z":null}""", Json.stringify(mapOf("x" to 1e-4, "y" to 1e8, "z" to Double.NaN)))
    }

    @Test fun lectoresDanElValorPorOmision() {
        val m = Json.obj("""{"n":"12","b":"0","t":1,"x":"abc","l":[{"a":1},2]}""")
        assertEquals(12, int(m, "n"))
        assertEquals(999, m.int("falta", 999))
        // "abc" is not a number, so the default 7 is returned, while the string "12" above does
        // convert.
        assertEquals(7, int(m, "x", 7))
        assertEquals(listOf(false, true, false), listOf(bool(m, "b"), m.bool("t"), m.bool("falta")))
        // rows() keeps only the map elements, so the bare 2 is dropped.
        assertEquals(listOf(mapOf("a" to 1L)), m["l"].rows())
    }

    @Test fun textoInvalidoFalla() {
        listOf("{", "[1,]", "{\"a\" 1}", "01", "tru", "\"a", "1 2", "{'a':1}").forEach { assertThrows(it, IllegalArgumentException::class.java) { Json.parse(it) } }
        assertThrows(IllegalArgumentException::class.java) { Json.obj("[1]") }
        // Empty input gives an empty map instead of an error.
        assertEquals(emptyMap<String, Any?>(), Json.obj(""))
    }
}
