package com.elbevel.socket.quic

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * An X.509 certificate in [der] form: one this process minted (it then carries its private key and
 * serves as a server identity through [tlsConfig]), or one a peer presented.
 */
public class PeerCertificate internal constructor(
    der: ByteArray,
    private val privateKeyPem: String?,
) {
    /**
     * Copied on entry, so a caller who later changes the array it passed cannot alter this
     * certificate, its PEM or its hash.
     */
    private val bytes = der.copyOf()

    /**
     * Each read returns a fresh copy, so writing into it leaves the certificate unchanged.
     */
    public val der: ByteArray get() = bytes.copyOf()

    /**
     * Rebuilt on every read: base64 in 64-character lines between CERTIFICATE markers, ending in a
     * newline.
     */
    public val pem: String get() = pemBlock("CERTIFICATE", bytes)

    /** SHA-256 of [der], the hash a peer pins. */
    public val leafHash: ByteArray get() = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** This certificate and its key as a server identity; only a minted certificate has one. */
    public val tlsConfig: QuicTlsConfig
        get() = QuicTlsConfig(pem, checkNotNull(privateKeyPem) { "only a minted certificate carries its private key" })
}

/** Whether an engine can mint certificates and read the peer's. */
public sealed interface PeerCertificateSupport {
    /**
     * The constructor is internal, so an Available always comes with a backend from this library.
     */
    public class Available internal constructor(
        private val backend: PeerCertificateBackend,
    ) : PeerCertificateSupport {
        /** A fresh self-signed ECDSA P-256 certificate for [hostnames] (names or IP literals), valid for [validity]. */
        public fun mint(hostnames: List<String> = listOf("localhost"), validity: Duration = 10.days): PeerCertificate =
            backend.mint(hostnames, validity)

        /** [certificate] parsed as an [X509Certificate]. */
        public fun x509(certificate: PeerCertificate): X509Certificate = backend.read(certificate.der)
    }

    /**
     * An engine that does not override peerCertificates reports this.
     */
    public data object Unavailable : PeerCertificateSupport
}

/** How certificates are minted and parsed. */
internal interface PeerCertificateBackend {
    fun mint(hostnames: List<String>, validity: Duration): PeerCertificate

    fun read(der: ByteArray): X509Certificate
}

/** [bytes] as a PEM block labelled [label]. */
internal fun pemBlock(label: String, bytes: ByteArray): String =
    "-----BEGIN $label-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes)}\n-----END $label-----\n"
