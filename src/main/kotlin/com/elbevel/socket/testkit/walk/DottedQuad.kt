package com.elbevel.socket.testkit.walk

/** Whether this is exactly four decimal octets `0..255` joined by dots, e.g. `192.0.2.1`. */
internal fun String.isDottedQuad(): Boolean {
    val octets = split('.')
    // The length is checked before toInt, so a long digit run can never overflow.
    return octets.size == 4 &&
        octets.all { octet -> octet.length in 1..3 && octet.all { it in '0'..'9' } && octet.toInt() <= 255 }
}
