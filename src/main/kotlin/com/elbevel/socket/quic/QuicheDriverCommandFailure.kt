package com.elbevel.socket.quic

/**
 * Failure reporter for commands that can no longer be answered: hands them to
 * [QuicheDriver.failCommand].
 */
internal class QuicheDriverCommandFailure(
    private val driver: QuicheDriver,
) : (QuicheCmd) -> Unit {
    /**
     * Called for commands left unanswered, so their waiters are failed rather than left hanging.
     */
    override fun invoke(cmd: QuicheCmd) = driver.failCommand(cmd)
}
