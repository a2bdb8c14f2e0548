package com.elbevel.example

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.socket.quic.PeerCertificateSupport
import com.elbevel.socket.quic.QuicOptions
import com.elbevel.socket.quic.peerCertificates
import com.elbevel.socket.quic.withQuicConnection
import com.elbevel.socket.quic.withQuicServer
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/**
 * A QUIC echo server and a client on loopback: each line read from standard input goes to the server
 * on a stream of its own, and the client prints what comes back.
 */
fun main() = runBlocking {
    // The server presents a certificate minted for localhost; the client does not check it.
    val certificate = (peerCertificates as PeerCertificateSupport.Available).mint(listOf("localhost", "127.0.0.1"))
    // Checks on the client side are off, so the certificate minted above is accepted without
    // verification.
    val options = QuicOptions(alpn = listOf("echo"), verifyPeer = false)
    withQuicServer(host = "127.0.0.1", certificate = certificate, quicOptions = options) { server ->
        server.connections {
            while (true) {
                val stream = acceptStream()
                while (true) {
                    // Any result other than Data, end of stream included, ends this stream's loop.
                    // Each chunk is echoed as it arrives, not after the whole line.
                    val read = stream.read(10.seconds) as? ReadResult.Data ?: break
                    stream.write(read.buffer, 10.seconds)
                }
                // Closing the send side is what lets the client's read loop see end of stream.
                stream.shutdownSend()
            }
        }
        withQuicConnection("127.0.0.1", server.port, options) {
            // generateSequence stops at the first null from readLine, so end of standard input
            // ends the client.
            for (line in generateSequence(::readLine)) {
                val bytes = line.toByteArray()
                val out = BufferFactory.Default.allocate(bytes.size)
                out.writeBytes(bytes, 0, bytes.size)
                out.resetForRead()
                val stream = openStream()
                stream.write(out, 10.seconds)
                // Marks the line as complete, so the server's read loop ends and the server shuts
                // its own side.
                stream.shutdownSend()
                val echo = StringBuilder()
                while (true) {
                    val read = stream.read(10.seconds) as? ReadResult.Data ?: break
                    echo.append(String(read.buffer.readByteArray(read.buffer.remaining())))
                }
                println("echo: $echo")
            }
        }
    }
}
