package com.elbevel.socket.quic

/** Marks the engine's transport plumbing: public for its own modules, not a stable API. */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
public annotation class InternalQuicApi
