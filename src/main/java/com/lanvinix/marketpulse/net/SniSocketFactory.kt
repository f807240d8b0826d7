package com.lanvinix.marketpulse.net

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * TLS sockets for an IP route ([DirectNetwork]): the connection goes to a literal IP, but the
 * handshake names the real [host] as SNI, so the server picks that host's certificate.
 */
internal class SniSocketFactory private constructor(
    private val host: String,
    private val base: SSLSocketFactory,
) : SSLSocketFactory() {

    /** Puts [host] in the SNI extension; the peer host the socket was opened with is ignored. */
    private fun sni(s: Socket): Socket {
        if (s is SSLSocket) {
            val p = s.sslParameters
            p.serverNames = listOf(SNIHostName(host))
            s.sslParameters = p
        }
        return s
    }

    override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites

    override fun createSocket(s: Socket, h: String, port: Int, autoClose: Boolean): Socket =
        sni(base.createSocket(s, host, port, autoClose))

    override fun createSocket(h: String, port: Int): Socket = sni(base.createSocket(h, port))

    override fun createSocket(h: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        sni(base.createSocket(h, port, localHost, localPort))

    override fun createSocket(address: InetAddress, port: Int): Socket = sni(base.createSocket(address, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        sni(base.createSocket(address, port, localAddress, localPort))

    companion object {
        /** A factory over the platform default that sends [host] as SNI. */
        fun forHost(host: String): SSLSocketFactory =
            SniSocketFactory(host, HttpsURLConnection.getDefaultSSLSocketFactory())
    }
}
