package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

// How the first flight goes out: straight away, or held until released.
internal sealed interface FirstFlight {
    // The flight is sent without waiting.
    data object Immediate : FirstFlight

    // The flight waits for early data; completing [released] lets it go.
    class HeldForEarlyData(
        val released: CompletableDeferred<Unit>,
    ) : FirstFlight
}
