package com.elbevel.socket.quic

/** Validation state of a path, mapped from the native validation state value. */
sealed interface PathValidation {
    /** Validation has neither completed nor been abandoned. */
    data object Expanding : PathValidation

    /** Validation completed. */
    data object Complete : PathValidation

    /** The path was abandoned during validation. */
    data object Abandoned : PathValidation

    companion object {
        /**
         * Only 3 counts as complete and -1 as abandoned; every other value, including unknown
         * ones, stays Expanding.
         */
        fun from(validationState: Long): PathValidation =
            when (validationState) {
                QUICHE_PATH_STATE_VALIDATED -> Complete
                QUICHE_PATH_STATE_FAILED -> Abandoned
                else -> Expanding
            }
    }
}
