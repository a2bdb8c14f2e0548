// Stand-in for the maker's buffer library, which cannot be had: only the members this project calls.
package com.elbevel.buffer.codec

import com.elbevel.buffer.ReadBuffer

/** Turns values of [T] into bytes and back. */
interface Codec<T> {
    /** [value] as a readable buffer (position 0, limit its length). */
    fun encode(value: T): ReadBuffer

    /** The value held by [buffer]'s remaining bytes. */
    fun decode(buffer: ReadBuffer): T
}
