/*
 * Defines a generic suspending contract that turns one input into one output.
 */
package com.elbevel.data

interface DataTransformer<I, O> {
    /**
     * Being suspend, it is callable only from coroutines or suspend functions.
     */
    suspend fun transform(input: I): O
}
