/*
 * Holds an error's title, its description and a timeout flag.
 */
package mx.com.nornelia.app

internal data class SqlErrorMovil(val titulo: String, val descripcion: String, val isTimeout: Boolean = false)
