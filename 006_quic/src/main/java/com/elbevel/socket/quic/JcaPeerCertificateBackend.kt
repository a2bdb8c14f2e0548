package com.elbevel.socket.quic

import com.elbevel.buffer.WriteBuffer
import java.math.BigInteger

// SEC1 uncompressed point encoding for P-256.
private const val P256_FIELD_BYTES = 32
private const val UNCOMPRESSED_POINT: Byte = 0x04

// Big-endian, padded to the full 32-byte field width. toByteArray() is minimal
// and signed, so a coordinate with the top bit set comes back as 33 bytes with
// a leading zero sign byte, and a small one comes back shorter: drop
// the sign byte, left-pad to fixed width before it reaches the wire.
internal fun writeFieldElement(value: BigInteger, dest: WriteBuffer) {
    val encoded = value.toByteArray()
    // A zero first byte is only a sign byte; e.g. a 33-byte encoding yields 32 significant bytes,
    // a 31-byte one yields 31 plus one pad byte.
    val significant = encoded.size - if (encoded[0] == 0.toByte()) 1 else 0
    repeat(P256_FIELD_BYTES - significant) { dest.writeByte(0) }
    dest.writeBytes(encoded, encoded.size - significant, significant)
    // The scratch copy is zeroed once written.
    encoded.fill(0)
}
