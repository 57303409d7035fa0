/*
 * Immutable four-field record with value-based equality, hashing and copy.
 */
package mx.com.nornelia.shared

data class Empleado(val id: Long, val nombre: String, val nivel: Int, val permisos: String)
