package com.elbevel.socket.testkit.echo

/** Comma-joined `"op=count"` rendering of a per-op tally; `"none"` when empty. */
private fun Map<String, Int>.render(): String {
    // Entries keep the map's iteration order, e.g. "read=3,write=2".
    val rendered = entries.joinToString(",") { (op, n) -> "$op=$n" }
    return rendered.ifEmpty { "none" }
}
