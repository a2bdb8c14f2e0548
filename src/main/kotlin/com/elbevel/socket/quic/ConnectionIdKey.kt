package com.elbevel.socket.quic

/** A connection id as a server routing key: its bytes in lower-case hex. */
@JvmInline
internal value class ConnectionIdKey(val hex: String) {
    companion object {
        fun of(bytes: ByteArray): ConnectionIdKey = ConnectionIdKey(bytes.toHex())
    }
}

/**
 * Each byte becomes two hex digits, so the key is twice the id's length; e.g. bytes 0x0a, 0xff
 * give "0aff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
