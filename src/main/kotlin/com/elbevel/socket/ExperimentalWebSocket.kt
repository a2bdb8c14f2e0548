package com.elbevel.socket

/** Marks API that may still change. */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
public annotation class ExperimentalWebSocket
