package com.elbevel.socket.quic

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class QuicEngineTest {
    @Test
    fun echoOnOneStream() = runBlocking {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { acceptStream().echo() }
            val reply = withQuicConnection("127.0.0.1", server.port, testOptions) {
                val stream = openStream()
                stream.write(bufferOf("hello"), kotlin.time.Duration.INFINITE)
                stream.shutdownSend()
                stream.readToEnd()
            }
            assertEquals("hello", reply)
        }
    }
}
