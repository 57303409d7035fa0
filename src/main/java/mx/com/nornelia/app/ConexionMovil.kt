/*
 * Holds one store-server connection and converts it to and from JSON. leer() trims host, database
 * and user, and fills missing keys with the constructor's defaults (mysql, port 3306). validar()
 * throws IllegalArgumentException with a user-facing message for the first field that fails.
 */
package mx.com.nornelia.app

import org.json.JSONObject

/**
 * A store server connection as the user saved it. json() and leer() use the field names as keys.
 */
data class ConexionMovil(
    val id: String = "",
    val tipo: String = "mysql",
    val host: String = "",
    val puerto: Int = 3306,
    val baseDatos: String = "",
    val usuario: String = "",
    val clave: String = "",
    val grupo: Int? = null,
) {
    /**
     * A null grupo is written as JSONObject.NULL, so the key is always present; clave is written
     * as is.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("tipo", tipo).put("host", host).put("puerto", puerto)
        .put("baseDatos", baseDatos).put("usuario", usuario).put("clave", clave).put("grupo", grupo ?: JSONObject.NULL)

    fun validar() {
        // The host is checked in the form RutaServidor.host returns it, the same form
        // ContratoCloud sends.
        require(RutaServidor.host(host).isNotBlank()) { "Escribe el nombre o IP del servidor." }
        require(puerto in 1..65535) { "El puerto debe estar entre 1 y 65535." }
        require(baseDatos.isNotBlank()) { "Escribe la base de datos." }
        require(usuario.isNotBlank()) { "Escribe el usuario de MySQL." }
    }

    companion object {
        /**
         * grupo accepts a number or a numeric string: 7 and "7" give 7, while JSON null ("null")
         * or 7.5 give null.
         */
        fun leer(o: JSONObject) = ConexionMovil(
            o.optString("id"), o.optString("tipo", "mysql"), o.optString("host").trim(), o.optInt("puerto", 3306),
            o.optString("baseDatos").trim(), o.optString("usuario").trim(), o.optString("clave"),
            o.opt("grupo")?.toString()?.toIntOrNull(),
        )
    }
}
