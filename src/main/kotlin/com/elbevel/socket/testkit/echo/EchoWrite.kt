package com.elbevel.socket.testkit.echo

/**
 * The result of one probe write: either it was [Written] or its deadline was hit ([TimedOut]).
 */
public sealed interface EchoWrite {
    /**
     * The probe write finished before its deadline.
     */
    public data object Written : EchoWrite
    /**
     * The deadline passed first.
     */
    public data object TimedOut : EchoWrite
}
