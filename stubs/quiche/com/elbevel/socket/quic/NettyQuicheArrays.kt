// STAND-IN: a replacement for a native quiche binding that cannot be had otherwise. It hands the
// connection and path stats reads of NettyQuicheApi on to netty's own JNI (the package-private
// static natives of io.netty.handler.codec.quic.Quiche, reached by reflection), which copy the
// #[repr(C)] quiche_stats and quiche_path_stats into Java arrays with the struct layout netty was
// built against, so no offsets of these fast-moving structs are hard-coded here.
package com.elbevel.socket.quic

import io.netty.handler.codec.quic.Quic
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetSocketAddress

/** netty's array-returning stats natives for a `quiche_conn*`. */
internal class NettyQuicheArrays private constructor(
    private val stats: Method,
    private val pathStats: Method,
) {
    /**
     * `long[9]`: recv, sent, lost, retrans, sent_bytes, recv_bytes, lost_bytes,
     * stream_retrans_bytes, paths_count; null when netty's call failed.
     */
    fun connStats(conn: Long): LongArray? = call(stats, conn) as LongArray?

    /**
     * `Object[16]`: local, peer (InetSocketAddress), validation_state (Long), active (Boolean), recv, sent,
     * lost, retrans, rtt ns, cwnd, sent_bytes, recv_bytes, lost_bytes, stream_retrans_bytes, pmtu,
     * delivery_rate (Long); null when there is no path [index].
     */
    fun pathStats(
        conn: Long,
        index: Long,
    ): Array<Any?>? {
        @Suppress("UNCHECKED_CAST")
        val a = call(pathStats, conn, index) as Array<Any?>?
        check(a == null || (a.size >= 10 && a[0] is InetSocketAddress)) { "netty's quiche_conn_path_stats returned an unexpected shape" }
        return a
    }

    private fun call(
        m: Method,
        vararg args: Any,
    ): Any? =
        try {
            m.invoke(null, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }

    companion object {
        fun load(): NettyQuicheArrays {
            Quic.ensureAvailability()
            val quiche = Class.forName("io.netty.handler.codec.quic.Quiche", true, Quic::class.java.classLoader)

            fun native(
                name: String,
                vararg params: Class<*>,
            ): Method =
                try {
                    quiche.getDeclaredMethod(name, *params).also { it.isAccessible = true }
                } catch (e: NoSuchMethodException) {
                    throw IllegalStateException(
                        "netty's io.netty.handler.codec.quic.Quiche has no $name; this binding expects " +
                            "netty-codec-native-quic $NETTY_QUIC_VERSION",
                        e,
                    )
                }
            val long = java.lang.Long.TYPE
            return NettyQuicheArrays(
                native("quiche_conn_stats", long),
                native("quiche_conn_path_stats", long, long),
            )
        }
    }
}
