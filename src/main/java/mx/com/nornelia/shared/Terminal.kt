/*
 * Terminal identity: empresa, bodega, caja and serie, each 1 by default, with json() exposing them
 * as a map.
 */
package mx.com.nornelia.shared

public data class Terminal(
    val empresa: Int = 1,
    val bodega: Int = 1,
    val caja: Int = 1,
    val serie: Int = 1,
) {
    public fun json(): Map<String, Int> = mapOf(
        "empresa" to empresa,
        "bodega" to bodega,
        "caja" to caja,
        "serie" to serie,
    )
}
