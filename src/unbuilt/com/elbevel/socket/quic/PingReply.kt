package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

/** Sends "ping" on a new stream and returns the reply text. */
internal suspend fun QuicScope.pingReply(): String {
    val stream = openStream()
    val text =
        try {
            // Four bytes fits "ping" exactly, since it is four ASCII characters in UTF-8.
            val sendBuf = BufferFactory.deterministic().allocate(4)
            sendBuf.writeString("ping", Charset.UTF8)
            // Reset so the write starts from the first byte written.
            sendBuf.resetForRead()
            stream.write(sendBuf, 5.seconds)
            // Any result other than Data becomes "no_data:" plus its class name, so callers see why
            // nothing arrived.
            when (val response = stream.read(5.seconds, ::readResponse)) {
                is ScopedRead.Data -> response.value
                else -> "no_data:${response::class.simpleName}"
            }
        } finally {
            stream.close()
        }
    // A connection riding a port it does not own has no second local
    // path, so migration must report that the backend cannot migrate.
    assertEquals(
        expected = MigrationResult.Unmoved.Impossible.BackendCannotMigrate,
        actual = migrate(),
        message = "a connection on a port it does not own has no second local path to move to",
    )
    return text
}
