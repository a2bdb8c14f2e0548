package com.elbevel.socket.quic

import kotlin.test.assertTrue

/**
 * **Architecture inversion guard.** A platform with a working QUIC handshake
 * engine MUST be able to attempt active migration — i.e. its connections must
 * carry a [UdpChannelFactory], so [migrate] reaches a real capability answer.
 *
 * `Unmoved.Impossible` is an RFC-correct outcome (RFC 9000 §9) only on a
 * platform where no such capability exists. Asserting here turns a missing
 * socket-layer wiring into a visible test failure instead of a green run that
 * quietly skipped every migration assertion.
 */
internal suspend fun QuicScope.checkMigrationCapability() {
    // Only the Impossible outcome fails here; any other result, including a transient refusal,
    // shows the capability exists.
    val result = migrate()
    assertTrue(
        result !is MigrationResult.Unmoved.Impossible,
        "this platform has a QUIC engine but reports active migration as permanently " +
            "impossible — the connection has no UdpChannelFactory wired, so RFC 9000 §9 " +
            "migration cannot be attempted at all. Got: $result",
    )
}
