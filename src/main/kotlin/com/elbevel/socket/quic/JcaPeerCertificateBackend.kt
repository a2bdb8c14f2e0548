/*
 * Generates a fresh P-256 key pair and builds a self-signed X.509 v3 certificate for it, writing
 * the DER by hand, then signs the to-be-signed block with SHA256withECDSA. Each DER helper returns
 * a complete tag-length-value array, so structures are built by nesting calls from the inside out.
 * The first hostname becomes the common name, and every hostname becomes a DNS or IP subject
 * alternative name. Reading goes the other way, through the JDK's X.509 CertificateFactory.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.managed
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.time.Duration

// SEC1 uncompressed point encoding for P-256.
private const val P256_FIELD_BYTES = 32
private const val UNCOMPRESSED_POINT: Byte = 0x04

// Big-endian, padded to the full 32-byte field width. toByteArray() is minimal
// and signed, so a coordinate with the top bit set comes back as 33 bytes with
// a leading zero sign byte, and a small one comes back shorter: drop
// the sign byte, left-pad to fixed width before it reaches the wire.
internal fun writeFieldElement(value: BigInteger, dest: WriteBuffer) {
    val encoded = value.toByteArray()
    // A coordinate with its top bit set encodes as 33 bytes with a leading zero, so significant is
    // 32, nothing is padded and copying starts at offset 1. A 31-byte value gives one zero pad.
    // Zero encodes as a single zero byte, so significant is 0 and 32 zero bytes are written.
    val significant = encoded.size - if (encoded[0] == 0.toByte()) 1 else 0
    repeat(P256_FIELD_BYTES - significant) { dest.writeByte(0) }
    dest.writeBytes(encoded, encoded.size - significant, significant)
    encoded.fill(0)
}

/**
 * Mints self-signed ECDSA P-256 certificates and parses certificates with the JDK's own providers;
 * the X.509 structure is written out here in DER.
 */
internal object JcaPeerCertificateBackend : PeerCertificateBackend {
    override fun mint(hostnames: List<String>, validity: Duration): PeerCertificate {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val point = (pair.public as ECPublicKey).w
        // Exactly 65 bytes: the 0x04 prefix plus two 32-byte coordinates.
        val encoded = BufferFactory.managed().allocate(1 + 2 * P256_FIELD_BYTES)
        encoded.writeByte(UNCOMPRESSED_POINT)
        writeFieldElement(point.affineX, encoded)
        writeFieldElement(point.affineY, encoded)
        encoded.resetForRead()
        val spki = der(SEQUENCE, der(SEQUENCE, oid(EC_PUBLIC_KEY), oid(PRIME256V1)), bitString(encoded.readByteArray(encoded.remaining())))
        // An empty hostname list throws NoSuchElementException here.
        val name = der(SEQUENCE, der(SET, der(SEQUENCE, oid(COMMON_NAME), der(UTF8_STRING, hostnames.first().toByteArray()))))
        val now = Instant.now()
        val altNames = hostnames.map { host ->
            if (host.isIpLiteral()) der(SAN_IP, InetAddress.getByName(host).address) else der(SAN_DNS, host.toByteArray(Charsets.US_ASCII))
        }
        // Version value 2 means v3, which extensions need. The serial is 64 random bits. The
        // signed toByteArray form keeps it positive. The same name is used as issuer and subject,
        // which makes the certificate self-signed.
        val tbs = der(
            SEQUENCE,
            der(EXPLICIT_0, der(INTEGER, byteArrayOf(2))),
            der(INTEGER, BigInteger(64, SecureRandom()).toByteArray()),
            der(SEQUENCE, oid(ECDSA_WITH_SHA256)),
            name,
            der(SEQUENCE, utcTime(now.minusSeconds(3600)), utcTime(now.plusMillis(validity.inWholeMilliseconds))),
            name,
            spki,
            der(EXPLICIT_3, der(SEQUENCE, der(SEQUENCE, oid(SUBJECT_ALT_NAME), der(OCTET_STRING, der(SEQUENCE, *altNames.toTypedArray()))))),
        )
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(pair.private)
            update(tbs)
            sign()
        }
        val certificate = der(SEQUENCE, tbs, der(SEQUENCE, oid(ECDSA_WITH_SHA256)), bitString(signature))
        // The private key goes out in its PKCS#8 encoding, wrapped as PEM.
        return PeerCertificate(certificate, pemBlock("PRIVATE KEY", pair.private.encoded))
    }

    override fun read(der: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate

    /** One DER value: [tag], definite length, then the [parts] concatenated. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { acc, part -> acc + part }
        // Short form below 128 bytes, else a length-of-length prefix. For example, 200 gives 0x81
        // 0xC8 and 300 gives 0x82 0x01 0x2C. Lengths above 0xFFFF do not fit this scheme.
        val length = when {
            body.size < 0x80 -> byteArrayOf(body.size.toByte())
            body.size < 0x100 -> byteArrayOf(0x81.toByte(), body.size.toByte())
            else -> byteArrayOf(0x82.toByte(), (body.size ushr 8).toByte(), body.size.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + body
    }

    /**
     * The leading zero is the count of unused bits in the final byte.
     */
    private fun bitString(bytes: ByteArray) = der(BIT_STRING, byteArrayOf(0), bytes)

    private fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map { it.toLong() }
        // The first two arcs are packed into one byte, so 1.2 becomes 42.
        val body = mutableListOf((arcs[0] * 40 + arcs[1]).toByte())
        for (arc in arcs.drop(2)) {
            // Each later arc is split into base-128 digits, most significant first. Every digit
            // except the last carries the 0x80 continuation bit, so 840 becomes 0x86 0x48.
            val septets = generateSequence(arc) { (it ushr 7).takeIf { rest -> rest > 0 } }.map { (it and 0x7f).toInt() }.toList().reversed()
            septets.forEachIndexed { i, s -> body += (if (i < septets.size - 1) s or 0x80 else s).toByte() }
        }
        return der(OBJECT_IDENTIFIER, body.toByteArray())
    }

    /**
     * UTCTime uses a two-digit year and is always formatted in UTC.
     */
    private fun utcTime(at: Instant): ByteArray =
        der(UTC_TIME, DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC).format(at).toByteArray())

    /**
     * A colon is taken to mean IPv6, and a string of only digits and dots is taken to mean IPv4.
     * Anything else is encoded as a DNS name.
     */
    private fun String.isIpLiteral() = ':' in this || all { it.isDigit() || it == '.' }

    private const val INTEGER = 0x02
    private const val BIT_STRING = 0x03
    private const val OCTET_STRING = 0x04
    private const val OBJECT_IDENTIFIER = 0x06
    private const val UTF8_STRING = 0x0c
    private const val UTC_TIME = 0x17
    private const val SEQUENCE = 0x30
    private const val SET = 0x31
    private const val EXPLICIT_0 = 0xa0
    private const val EXPLICIT_3 = 0xa3
    private const val SAN_DNS = 0x82
    private const val SAN_IP = 0x87
    private const val EC_PUBLIC_KEY = "1.2.840.10045.2.1"
    private const val PRIME256V1 = "1.2.840.10045.3.1.7"
    private const val ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2"
    private const val COMMON_NAME = "2.5.4.3"
    private const val SUBJECT_ALT_NAME = "2.5.29.17"
}
