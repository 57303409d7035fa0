package mx.com.nornelia.shared

/**Puente por el que la capa compartida le pide operaciones a la plataforma.*/
interface Plataforma {
    /**Despacha una operación con su payload y devuelve el resultado.*/
    @Throws(Exception::class)
    fun call(operation: String, payload: String): String
}
