package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ConnectedDatagramChannel
import com.elbevel.buffer.flow.DatagramReadResult

/**
 * Receives the prober's single read result.
 */
suspend fun receiveProbeAnswer(prober: ConnectedDatagramChannel): DatagramReadResult? = prober.receive()
