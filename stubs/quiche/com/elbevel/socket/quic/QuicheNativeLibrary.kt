// STAND-IN: a replacement for a native quiche binding that cannot be had otherwise (no libquiche
// package exists for this machine and quiche cannot be built here). It finds quiche's own C
// functions inside the quiche that netty statically links into libnetty_quiche42
// (io.netty:netty-codec-native-quic 4.2.21.Final, quiche 0.30.0) and hands them on, as JNA
// functions, to NettyQuicheApi. The quiche_* symbols there are LOCAL (not exported), so they are
// found in the library's .symtab and called at load base + symbol value.
package com.elbevel.socket.quic

import com.sun.jna.Function
import com.sun.jna.Pointer
import io.netty.handler.codec.quic.Quic
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The netty release whose native library this binding reads; its .symtab layout is what was checked. */
internal const val NETTY_QUIC_VERSION = "4.2.21.Final"

/**
 * The quiche C functions inside netty's loaded libnetty_quiche42, by name.
 *
 * [load] lets netty load its library, reads the `.symtab` of the same `.so` from the jar, finds the
 * load base in `/proc/self/maps`, checks that the code in memory is the code in the file, and
 * calls the hidden `quiche_version` once to compare it with netty's own answer.
 */
internal class QuicheNativeLibrary private constructor(
    /** Jar resource the symbols were read from. */
    private val resource: String,
    /** Address the library's first PT_LOAD segment (virtual address 0) is mapped at. */
    private val loadBase: Long,
    /** quiche_* FUNC symbols of the `.symtab`, name to value (offset from [loadBase]). */
    private val offsets: Map<String, Long>,
) {
    /** The C function [name]; throws naming the symbol when this build of the library lacks it. */
    fun function(name: String): Function {
        val offset =
            offsets[name] ?: throw IllegalStateException(
                "quiche symbol $name is missing from the .symtab of $resource " +
                    "(io.netty:netty-codec-native-quic:$NETTY_QUIC_VERSION is the version this binding expects)",
            )
        return Function.getFunction(Pointer(loadBase + offset))
    }

    companion object {
        fun load(): QuicheNativeLibrary {
            val arch = nettyArch()
            try {
                Quic.ensureAvailability()
            } catch (t: Throwable) {
                throw IllegalStateException(
                    "netty's native QUIC library could not be loaded; put " +
                        "io.netty:netty-codec-native-quic:$NETTY_QUIC_VERSION:linux-$arch on the classpath",
                    t,
                )
            }
            val resource = "META-INF/native/libnetty_quiche42_linux_$arch.so"
            val bytes =
                (Quic::class.java.classLoader ?: ClassLoader.getSystemClassLoader())
                    .getResourceAsStream(resource)
                    ?.use { it.readAllBytes() }
                    ?: throw IllegalStateException(
                        "jar resource $resource is missing; put " +
                            "io.netty:netty-codec-native-quic:$NETTY_QUIC_VERSION:linux-$arch on the classpath",
                    )
            val elf = Elf64(bytes, resource, arch)
            val offsets = elf.functionSymbols { it.startsWith("quiche_") }
            val version = offsets["quiche_version"] ?: throw IllegalStateException("quiche symbol quiche_version is missing from the .symtab of $resource")
            val base = findLoadBase(arch, resource, version) { candidate -> elf.codeMatches(candidate, version) }
            val hidden = Function.getFunction(Pointer(base + version)).invokePointer(emptyArray())?.getString(0, "UTF-8")
            val nettys = nettyQuicheVersion()
            check(hidden != null && hidden == nettys) {
                "self-check failed: hidden quiche_version at 0x${java.lang.Long.toHexString(base)}+" +
                    "0x${java.lang.Long.toHexString(version)} gave \"$hidden\", netty's JNI says \"$nettys\""
            }
            return QuicheNativeLibrary(resource, base, offsets)
        }

        /** netty's classifier arch for this JVM; only the two Linux builds netty ships are handled. */
        private fun nettyArch(): String {
            val os = System.getProperty("os.name").orEmpty()
            check(os.startsWith("Linux")) { "the quiche binding runs on Linux only (os.name is \"$os\")" }
            return when (val a = System.getProperty("os.arch").orEmpty()) {
                "aarch64" -> "aarch_64"
                "amd64", "x86_64" -> "x86_64"
                else -> throw IllegalStateException("no netty quiche library for os.arch \"$a\" (only aarch64 and amd64/x86_64)")
            }
        }

        private fun nettyQuicheVersion(): String {
            val quiche = Class.forName("io.netty.handler.codec.quic.Quiche", true, Quic::class.java.classLoader)
            val m = quiche.getDeclaredMethod("quiche_version")
            m.isAccessible = true
            return m.invoke(null) as String
        }

        /**
         * The start of the file-offset-0 mapping of netty's extracted library whose code at
         * [probeVaddr] is mapped readable and passes [probe] (netty may have extracted the library
         * more than once, under random names).
         */
        private fun findLoadBase(
            arch: String,
            resource: String,
            probeVaddr: Long,
            probe: (Long) -> Boolean,
        ): Long {
            val marker = "netty_quiche42_linux_$arch"
            // /proc/self/maps: "start-end perms offset dev inode path"
            val maps =
                File("/proc/self/maps").readLines().filter { marker in it }.map { line ->
                    val f = line.trim().split(Regex("\\s+"), limit = 6)
                    val (start, end) = f[0].split('-').map { it.toLong(16) }
                    Mapping(start, end, f[1].startsWith("r"), f[2].toLong(16))
                }
            val candidates = maps.filter { it.offset == 0L }.map { it.start }.distinct()
            if (candidates.isEmpty()) {
                throw IllegalStateException("no mapping of $marker in /proc/self/maps although netty reports its library loaded")
            }
            return candidates.firstOrNull { base ->
                val at = base + probeVaddr
                maps.any { it.readable && at >= it.start && at + 32 <= it.end } && probe(base)
            } ?: throw IllegalStateException(
                "code in the mapped $marker (bases ${candidates.joinToString { java.lang.Long.toHexString(it) }}) " +
                    "does not match $resource from the jar",
            )
        }

        private class Mapping(
            val start: Long,
            val end: Long,
            val readable: Boolean,
            val offset: Long,
        )
    }
}
/** The little parts of a little-endian ELF64 shared object this binding needs: FUNC symbols and PT_LOAD segments. */
private class Elf64(
    private val bytes: ByteArray,
    private val name: String,
    arch: String,
) {
    private val b: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    init {
        check(bytes.size > 64 && b.getInt(0) == 0x464C457F && bytes[4].toInt() == 2 && bytes[5].toInt() == 1) {
            "$name is not a little-endian ELF64 file"
        }
        // e_machine: 183 = EM_AARCH64, 62 = EM_X86_64.
        val machine = b.getShort(0x12).toInt()
        val expected = if (arch == "aarch_64") 183 else 62
        check(machine == expected) { "$name is built for ELF machine $machine, expected $expected for $arch" }
        // The load base is where file offset 0 is mapped, which is virtual address 0 only when the
        // first PT_LOAD segment starts there (true of both netty builds).
        val first = loadSegments().firstOrNull()
        check(first != null && first[0] == 0L && first[1] == 0L) { "$name's first PT_LOAD segment does not start at offset 0 / address 0" }
    }

    /** PT_LOAD segments as (p_offset, p_vaddr, p_filesz), in file order. */
    private fun loadSegments(): List<LongArray> {
        val phoff = b.getLong(0x20)
        val phentsize = b.getShort(0x36).toInt() and 0xFFFF
        val phnum = b.getShort(0x38).toInt() and 0xFFFF
        return (0 until phnum)
            .map { (phoff + it.toLong() * phentsize).toInt() }
            .filter { b.getInt(it) == 1 } // PT_LOAD
            .map { longArrayOf(b.getLong(it + 8), b.getLong(it + 16), b.getLong(it + 32)) }
    }

    /** FUNC symbols (`st_info & 0xf == 2`) with a non-zero value whose name passes [keep], name to value. */
    fun functionSymbols(keep: (String) -> Boolean): Map<String, Long> {
        val shoff = b.getLong(0x28)
        val shentsize = b.getShort(0x3A).toInt() and 0xFFFF
        val shnum = b.getShort(0x3C).toInt() and 0xFFFF
        val out = HashMap<String, Long>()
        var sawSymtab = false
        for (i in 0 until shnum) {
            val sh = (shoff + i.toLong() * shentsize).toInt()
            if (b.getInt(sh + 4) != 2) continue // SHT_SYMTAB
            sawSymtab = true
            val off = b.getLong(sh + 0x18).toInt()
            val size = b.getLong(sh + 0x20)
            val entsize = b.getLong(sh + 0x38).toInt()
            val strtab = (shoff + b.getInt(sh + 0x28).toLong() * shentsize).toInt()
            val strOff = b.getLong(strtab + 0x18).toInt()
            for (s in 0 until (size / entsize).toInt()) {
                val sym = off + s * entsize
                val info = bytes[sym + 4].toInt()
                val value = b.getLong(sym + 8)
                if (info and 0xF != 2 || value == 0L) continue
                val symName = cString(strOff + b.getInt(sym))
                if (keep(symName)) out.putIfAbsent(symName, value)
            }
        }
        check(sawSymtab) { "$name has no .symtab (a stripped build); the hidden quiche functions cannot be found" }
        check(out.isNotEmpty()) { "$name's .symtab lists no quiche_* functions" }
        return out
    }

    /** True when 32 bytes at [base] + [vaddr] in memory equal the file bytes of that address. */
    fun codeMatches(
        base: Long,
        vaddr: Long,
    ): Boolean {
        val fileOff = fileOffsetOf(vaddr) ?: return false
        val expected = bytes.copyOfRange(fileOff, fileOff + 32)
        return Pointer(base + vaddr).getByteArray(0, 32).contentEquals(expected)
    }

    private fun fileOffsetOf(vaddr: Long): Int? =
        loadSegments()
            .firstOrNull { (_, pVaddr, pFilesz) -> vaddr >= pVaddr && vaddr + 32 <= pVaddr + pFilesz }
            ?.let { (pOffset, pVaddr) -> (vaddr - pVaddr + pOffset).toInt() }

    private fun cString(at: Int): String {
        var end = at
        while (bytes[end].toInt() != 0) end++
        return String(bytes, at, end - at, Charsets.ISO_8859_1)
    }
}
