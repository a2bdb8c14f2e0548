package com.elbevel.socket.testsuite.harness

import kotlin.test.Test

class NetworkHarnessTestSuite {
    /**
     * `quicEcho()` accessor round-trip. Verifies the typed accessor
     * returns the same endpoint that `manifest.scenarioOrNull("quic-echo")`
     * does and that opening a stream + writing + reading from it
     * round-trips the payload. Skipped (not failed) when the manifest
     * doesn't advertise `quic-echo` or the harness is down.
     */
    @Test
    fun quicEchoAccessorStreamRoundTrips() =
        runTest {
            // False means the harness was unreachable and the body never ran.
            val ran =
                withNetworkHarness {
                    quicEchoAccessorRun()
                }
            // A down harness is reported as a skip, not a failure.
            if (!ran) {
                println("[NetworkHarnessTestSuite] harness down \u2014 quicEchoAccessor test skipped")
            }
        }
}
