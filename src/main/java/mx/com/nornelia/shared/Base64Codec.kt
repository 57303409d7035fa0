package mx.com.nornelia.shared

import kotlin.io.encoding.Base64

/** Base64 estándar con relleno. Al decodificar se ignoran los saltos y espacios (TO_BASE64 de MySQL corta
 *  cada 76 caracteres); cualquier otro carácter fuera del alfabeto es un error. */
object Base64Codec {
    fun encode(bytes: ByteArray): String = Base64.Default.encode(bytes)
    fun decode(text: String): ByteArray = Base64.Default.decode(text.filterNot(Char::isWhitespace))
}
