/*
 * Fixes a fixture's TLS config and runs the constraint-rejection check against a fresh server, but
 * only after confirming the backend enforces the W3C constraints. When enforcement is off, it
 * fails before a server is started. Otherwise it logs the reported support level and starts a
 * server on an ephemeral port. It then passes that server, the shared options and the caller's
 * assertion to checkConstraintRejected.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.CertificateHashPinningFailure
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope

public suspend fun QuicCertificateHashPinningTestSuite.runConstraintRejectTest(
    scope: CoroutineScope,
    fixture: String,
    assertFailure: (CertificateHashPinningFailure) -> Unit,
) {
    // Fail rather than skip: every member of this suite must enforce the W3C
    // constraints, so a backend that does not is a capability regression.
    if (!enforcesW3cConstraints()) {
        // fail throws, so nothing below runs and no server is opened for a backend that reports no
        // enforcement.
        fail(
            "[QUIC-PIN-CONSTRAINTS] DISARMED '$fixture' in $memberName: " +
                "enforcesW3cConstraints() returned false (serverCertificateConstraintSupport=" +
                "$serverCertificateConstraintSupport). Every member of this suite runs on a " +
                "backend that must enforce the W3C constraints, so this is a capability " +
                "regression, not a skip. A backend that genuinely cannot enforce them must be " +
                "removed from this suite deliberately — which is a reviewable change — rather " +
                "than silently disarming these three security tests.",
        )
    }
    // Logged on every run so the support level behind a pass or a failure appears in the test
    // output.
    println(
        "[QUIC-PIN-CONSTRAINTS] running '$fixture' in $memberName: " +
            "serverCertificateConstraintSupport=$serverCertificateConstraintSupport",
    )
    // The same options configure the server and serve as the base the client copies before adding
    // its pin.
    val opts = options()
    val config = fixtureTlsConfig(fixture)
    // Port 0 lets the system pick a free port; the check reads the real one back from server.port.
    withQuicServer(port = 0, config = config, options = opts) {
        // The server is the receiver inside withQuicServer, so the check runs while the server is
        // open.
        checkConstraintRejected(this, scope, opts, fixture, assertFailure) }
}
