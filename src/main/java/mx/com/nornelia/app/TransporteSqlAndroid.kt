/*
 * Implements Plataforma.call as a dispatcher keyed by operation name that takes a JSON payload and
 * returns a JSON string. All operations share one socket. It opens TCP, reads an exact number of
 * bytes, writes Base64-decoded bytes, wraps the socket in TLS, closes it, or hashes data. The
 * etapa field follows the connection's stage: opened, then greeting, then access confirmation
 * after the first write, then querying after mysqlAuthenticated. Errors and timeouts quote that
 * stage.
 */
package mx.com.nornelia.app

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import mx.com.nornelia.shared.Plataforma
import org.json.JSONObject

internal class TransporteSqlAndroid : Plataforma {
    private var socket: Socket? = null
    private var etapa = "abrir la conexión TCP"

    val abierto: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed } == true

    override fun call(operation: String, payload: String): String {
        val req = JSONObject(payload)
        return try {
            when (operation) {
                "mysqlOpen" -> {
                    // Any previous socket is closed first, and a failure to close it is ignored.
                    runCatching { socket?.close() }
                    socket = null
                    etapa = "abrir la conexión TCP"
                    Socket().also {
                        // The socket is stored before connect so that a connect timeout reaches
                        // the catch, which closes it.
                        socket = it
                        it.tcpNoDelay = true
                        it.keepAlive = true
                        // Connecting may take up to 10 s; each later read may block for up to 30
                        // s.
                        it.connect(
                            InetSocketAddress(req.getString("host"), req.getInt("port")),
                            10_000
                        )
                        it.soTimeout = 30_000
                    }
                    etapa = "recibir el saludo de MySQL"
                    JSONObject().toString()
                }

                "mysqlRead" -> {
                    val n = req.getInt("count")
                    // Counts outside 0 up to 16 MiB (exclusive) fail with
                    // IllegalArgumentException, which this method does not catch.
                    require(n in 0..<16 * 1024 * 1024)
                    val bytes = ByteArray(n)
                    (socket ?: error("Conexión SQL cerrada")).getInputStream().let { input ->
                        var pos = 0
                        while (pos < n) {
                            // read can return fewer bytes than asked for, so the loop continues
                            // until n bytes arrive; -1 means the server closed the stream.
                            val leidos = input.read(bytes, pos, n - pos)
                            if (leidos <= 0) {
                                error("MySQL cerró la conexión durante $etapa")
                            }
                            pos += leidos
                        }
                    }
                    JSONObject()
                        .put("data", Base64.getEncoder().encodeToString(bytes))
                        .toString()
                }

                "mysqlWrite" -> {
                    // The first write after the greeting is treated as the login reply, so a close
                    // at that point names access confirmation.
                    if (etapa == "recibir el saludo de MySQL") etapa = "confirmar el acceso a MySQL"
                    val bytes = Base64.getDecoder().decode(req.getString("data"))
                    (socket ?: error("Conexión SQL cerrada")).getOutputStream().run {
                        write(bytes)
                        flush()
                    }
                    JSONObject().toString()
                }

                "mysqlTls" -> {
                    val base = socket ?: error("Conexión SQL cerrada")
                    // The TLS socket wraps the existing one and closes it when closed itself; the
                    // host is used for certificate hostname checking, which the HTTPS algorithm
                    // enables.
                    val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                        base,
                        req.getString("host"),
                        base.port,
                        true
                    ) as SSLSocket
                    tls.sslParameters = tls.sslParameters.apply {
                        endpointIdentificationAlgorithm = "HTTPS"
                    }
                    tls.soTimeout = 30_000
                    // The socket is replaced before the handshake, so a handshake timeout closes
                    // the TLS socket.
                    socket = tls
                    tls.startHandshake()
                    JSONObject().toString()
                }

                "mysqlAuthenticated" -> {
                    etapa = "consultar la base de datos"
                    JSONObject().toString()
                }

                "mysqlClose" -> {
                    // etapa stays unchanged here; the next mysqlOpen resets it.
                    runCatching { socket?.close() }
                    socket = null
                    JSONObject().toString()
                }

                "digest" -> JSONObject().put(
                    "data",
                    Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance(req.getString("algorithm"))
                            .digest(Base64.getDecoder().decode(req.getString("data")))
                    )
                ).toString()

                else -> error("Operación de transporte SQL desconocida")
            }
        } catch (e: SocketTimeoutException) {
            runCatching { socket?.close() }
            socket = null
            // Only timeouts drop the socket; the new exception names the stage and does not keep
            // the original cause. Other errors propagate and leave the socket as it is.
            throw SocketTimeoutException("El servidor no respondió al $etapa.")
        }
    }
}
