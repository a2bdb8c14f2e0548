package com.elbevel.socket.quic

// What an environment knob reads as: the variable is either absent or a value.
sealed interface EnvironmentSetting {
    /**
     * Unset differs from a Value whose text is empty.
     */
    data object Unset : EnvironmentSetting

    data class Value(
        val text: String,
    ) : EnvironmentSetting
}
