package com.elbevel.socket.quic

/**
 * Sends the first [written] bytes of the driver's send buffer toward [sendTarget].
 */
internal class QuicheDriverFlushOutgoingOutcome(
    private val channel: UdpChannel,
    private val driver: QuicheDriver,
    private val written: Int,
    private val sendTarget: SendTarget,
) : suspend () -> SendOutcome {
    /**
     * Only the first written bytes go out; anything past that in udpSendBuf belongs to no
     * datagram.
     */
    override suspend fun invoke(): SendOutcome = channel.send(driver.udpSendBuf, written, sendTarget)
}
