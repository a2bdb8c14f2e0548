@file:JvmName("SendWindowKt")

package com.elbevel.socket.quic

/** The send window, in bytes, while a path is being validated. */
internal const val PATH_VALIDATION_EXPANSION = 1200

/** quiche's path state value for a validated path. */
internal const val QUICHE_PATH_STATE_VALIDATED = 3L

/** quiche's path state value for a failed path. */
internal const val QUICHE_PATH_STATE_FAILED = -1L
