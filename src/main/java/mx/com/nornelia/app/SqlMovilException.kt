/*
 * Exception type carrying a message and an optional cause.
 */
package mx.com.nornelia.app

class SqlMovilException(message: String, cause: Throwable? = null) : Exception(message, cause)
