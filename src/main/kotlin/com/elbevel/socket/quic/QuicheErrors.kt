package com.elbevel.socket.quic

/** quiche's `quiche_error` codes that the engine tells apart. */
internal const val QUICHE_ERR_DONE = -1
/**
 * These must equal quiche's own codes, or native return codes are read as the wrong error.
 */
internal const val QUICHE_ERR_INVALID_STREAM_STATE = -7
internal const val QUICHE_ERR_STREAM_LIMIT = -12
internal const val QUICHE_ERR_STREAM_STOPPED = -15
internal const val QUICHE_ERR_STREAM_RESET = -16

/** `quiche_shutdown` directions. */
internal const val QUICHE_SHUTDOWN_READ = 0
/**
 * This must match quiche's value for the write direction.
 */
internal const val QUICHE_SHUTDOWN_WRITE = 1

/** QUIC version 1, the one this engine speaks. */
internal const val QUIC_VERSION_1 = 1

/** Length of the connection ids this engine issues. */
internal const val LOCAL_CID_BYTES = 16

/** RFC 9000 INTERNAL_ERROR. */
internal const val QUIC_INTERNAL_ERROR = 0x1L
