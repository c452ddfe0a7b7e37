/*
 * Classifies a file as a `#!` script, a non-ELF file, a 32-bit ELF or a 64-bit ELF, and builds an
 * ElfInspectionResult describing it. For 64-bit ELF files, inspect reads the header and program
 * header table, collects PT_LOAD segments, PT_INTERP and PT_DYNAMIC, then passes them to
 * parseNeededLibraries. parseNeededLibraries uses vaddrToFileOffset to locate the string table and
 * recover the DT_NEEDED names. Only glibc-style binaries with a rootfs given are checked by
 * findMissingLibraries, and buildDiagnostic turns the outcome into a message.
 */
package dev.galdefen.core.linux.elf

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure-Kotlin ELF header inspector.
 *
 * Detects the target architecture, the program interpreter and the DT_NEEDED
 * dependencies of a binary, and recognises `#!` scripts.
 */
object ElfInspector {

    // ───── ELF64 constants ─────
    private const val EI_CLASS = 4
    private const val EI_DATA  = 5
    private const val ELFCLASS32 = 1
    private const val ELFCLASS64 = 2
    private const val ELFDATA2LSB = 1

    private const val PT_LOAD = 1L
    private const val PT_DYNAMIC = 2L
    private const val PT_INTERP = 3L

    private const val DT_NULL = 0L
    private const val DT_NEEDED = 1L
    private const val DT_STRTAB = 5L
    private const val DT_STRSZ  = 10L

    // e_machine values
    private const val EM_386      = 3
    private const val EM_ARM      = 40
    private const val EM_X86_64   = 62
    private const val EM_AARCH64  = 183

    /**
     * @param binaryFile the file to inspect (host or rootfs absolute path)
     * @param rootfsDir optional Debian rootfs path. When provided,
     *   DT_NEEDED entries are resolved against `<rootfs>/lib`, `<rootfs>/usr/lib`,
     *   `<rootfs>/lib/aarch64-linux-gnu`, `<rootfs>/usr/lib/aarch64-linux-gnu`,
     *   `<rootfs>/usr/local/lib`.
     * @param extraLibraryDirs extra rootfs-relative dirs to treat as if they
     *   were valid `LD_LIBRARY_PATH` entries (e.g. `/vendor/lib64`).
     */
    fun inspect(
        binaryFile: File,
        rootfsDir: File? = null,
        extraLibraryDirs: List<String> = emptyList(),
    ): ElfInspectionResult {
        // Returns before any file is opened, so missing paths and directories never reach
        // RandomAccessFile.
        if (!binaryFile.exists() || !binaryFile.isFile) {
            return ElfInspectionResult(
                path             = binaryFile.absolutePath,
                isElf            = false,
                is64Bit          = false,
                isLittleEndian   = true,
                machineCode      = 0,
                machineName      = "None",
                elfType          = 0,
                interpreterPath  = null,
                dependencies     = emptyList(),
                missingLibraries = emptyList(),
                abiType          = ElfAbiType.NOT_EXECUTABLE_ELF,
                isDebianCompatible = false,
                diagnosticMessage  = "File does not exist or is not a regular file.",
            )
        }

        // `use` closes the file on every return path inside the block, including the early script
        // and non-ELF returns.
        RandomAccessFile(binaryFile, "r").use { raf ->
            val len = raf.length()
            // Four bytes are the least needed to check either the `#!` prefix or the ELF magic
            // safely.
            if (len < 4) return nonElfResult(binaryFile, "File is too small (<4 bytes).")

            // Read up to the first 64 bytes (the full ELF64 header).
            val header = ByteArray(minOf(len, 64L).toInt())
            // A file of 30 bytes yields a 30-byte header, so later checks must look at header.size
            // rather than assume 64.
            raf.readFully(header)

            // ─── #! shebang support ────────────────────────────────────────
            // Scripts beginning with e.g. `#!/bin/sh` are reported as
            // SCRIPT_SHEBANG instead of "Not an ELF binary".
            if (header[0] == '#'.code.toByte() && header[1] == '!'.code.toByte()) {
                // Only the bytes already read are decoded with the default charset, so a shebang
                // line longer than the header is cut short; lineSequence splits on \n, \r\n or \r.
                val firstLine = String(header).lineSequence().firstOrNull().orEmpty()
                // For "#!/usr/bin/env python3\n", interpreterPath becomes "/usr/bin/env python3"
                // and the script is reported as Debian-compatible without further checks.
                return ElfInspectionResult(
                    path               = binaryFile.absolutePath,
                    isElf              = false,
                    is64Bit            = false,
                    isLittleEndian     = true,
                    machineCode        = 0,
                    machineName        = "Script",
                    elfType            = 0,
                    interpreterPath    = firstLine.removePrefix("#!").trim(),
                    dependencies       = emptyList(),
                    missingLibraries   = emptyList(),
                    abiType            = ElfAbiType.SCRIPT_SHEBANG,
                    isDebianCompatible = true,
                    diagnosticMessage  = "Text script with interpreter: ${firstLine.trim()}",
                )
            }

            // Fewer than 52 bytes (the ELF32 header size) or a wrong magic number ends the
            // inspection as non-ELF.
            if (header.size < 52 ||
                header[0] != 0x7F.toByte() ||
                header[1] != 'E'.code.toByte() ||
                header[2] != 'L'.code.toByte() ||
                header[3] != 'F'.code.toByte()
            ) {
                return nonElfResult(binaryFile, "Not an ELF binary or #! script.")
            }

            // Masking with 0xFF reads the identification bytes as unsigned values.
            val elfClass = header[EI_CLASS].toInt() and 0xFF
            val dataEnc  = header[EI_DATA].toInt() and 0xFF
            val is64     = elfClass == ELFCLASS64
            // Any encoding byte other than ELFDATA2LSB, including invalid ones, is read as
            // big-endian.
            val le       = dataEnc == ELFDATA2LSB
            val byteOrder = if (le) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN

            val hbuf = ByteBuffer.wrap(header).order(byteOrder)
            // e_type sits at offset 16 and e_machine at 18 in both ELF32 and ELF64, so these reads
            // are valid before the class is known.
            val eType = hbuf.getShort(16).toInt() and 0xFFFF
            val eMachine = hbuf.getShort(18).toInt() and 0xFFFF
            val machineName = when (eMachine) {
                EM_386     -> "x86 (32-bit)"
                EM_ARM     -> "ARM (32-bit EABI)"
                EM_X86_64  -> "x86_64"
                EM_AARCH64 -> "ARM64 (AArch64)"
                else       -> "Unknown ($eMachine)"
            }
            val isArm64 = eMachine == EM_AARCH64

            // A header shorter than the ELF64 layout is treated like a 32-bit ELF.
            if (!is64 || header.size < 64) {
                return ElfInspectionResult(
                    path = binaryFile.absolutePath,
                    isElf = true,
                    is64Bit = false,
                    isLittleEndian = le,
                    machineCode = eMachine,
                    machineName = machineName,
                    elfType = eType,
                    interpreterPath = null,
                    dependencies = emptyList(),
                    missingLibraries = emptyList(),
                    abiType = ElfAbiType.OTHER_DYNAMIC_ELF,
                    isDebianCompatible = false,
                    diagnosticMessage = "32-bit ELF ($machineName): " +
                        "requires ARM64 (64-bit) Debian userspace or multiarch/QEMU.",
                )
            }

            // ELF64 header layout slice
            val ePhOff      = hbuf.getLong(32)
            // In ELF64, e_phoff is at 32, e_phentsize at 54 and e_phnum at 56.
            val ePhEntSize  = hbuf.getShort(54).toInt() and 0xFFFF
            val ePhNum      = hbuf.getShort(56).toInt() and 0xFFFF

            // ─── Parse Program Header Table ────────────────────────────────
            var interpPath: String? = null
            var dynamicOffset = -1L
            var dynamicSize   = 0L
            val loadSegments = ArrayList<LoadSegment>()

            // The table is read only when entries are at least 56 bytes (one ELF64 program header)
            // and the whole table lies inside the file; otherwise interpPath stays null and the
            // binary is classed as STATIC_ELF.
            if (ePhOff > 0L && ePhEntSize >= 56 && ePhNum > 0 &&
                ePhOff + ePhNum.toLong() * ePhEntSize <= len) {
                val phBuf = ByteArray(ePhNum * ePhEntSize)
                raf.seek(ePhOff)
                raf.readFully(phBuf)
                val phBuffer = ByteBuffer.wrap(phBuf).order(byteOrder)
                for (i in 0 until ePhNum) {
                    val base = i * ePhEntSize
                    // p_type is an unsigned 32-bit field, so it is widened to Long and masked
                    // before being compared with the PT_ constants.
                    val pType   = phBuffer.getInt(base).toLong() and 0xffffffffL
                    val pOffset = phBuffer.getLong(base + 8)
                    val pVaddr  = phBuffer.getLong(base + 16)
                    val pFilesz = phBuffer.getLong(base + 32)
                    when (pType) {
                        PT_LOAD -> loadSegments += LoadSegment(pVaddr, pOffset, pFilesz)
                        // If several PT_DYNAMIC entries exist, the last one read wins.
                        PT_DYNAMIC -> {
                            dynamicOffset = pOffset
                            dynamicSize   = pFilesz
                        }
                        PT_INTERP -> {
                            // The interpreter string is capped at 4096 bytes and must lie fully
                            // inside the file; a later valid PT_INTERP replaces an earlier one.
                            if (pOffset >= 0L && pFilesz in 1L..4096L && pOffset + pFilesz <= len) {
                                val interpBytes = ByteArray(pFilesz.toInt())
                                raf.seek(pOffset)
                                raf.readFully(interpBytes)
                                // Strip trailing NUL bytes from the string
                                interpPath = String(interpBytes, Charsets.UTF_8).trimEnd('\u0000')
                            }
                        }
                    }
                }
            }

            // ─── Parse Dynamic Section ─────────────────────────────────────
            val deps = parseNeededLibraries(raf, len, byteOrder, dynamicOffset, dynamicSize, loadSegments)

            // "/lib/ld-linux-aarch64.so.1" matches the first glibc test, and
            // "/system/bin/linker64" matches the Bionic test through its "/system/bin/linker"
            // prefix.
            val abiType = when {
                interpPath == null -> ElfAbiType.STATIC_ELF
                interpPath.contains("ld-linux-aarch64") -> ElfAbiType.GNU_LINUX_GLIBC
                interpPath.contains("ld-linux")         -> ElfAbiType.GNU_LINUX_GLIBC
                interpPath.contains("/system/bin/linker") -> ElfAbiType.ANDROID_BIONIC
                else                                     -> ElfAbiType.OTHER_DYNAMIC_ELF
            }

            // Resolve against rootfs if provided
            val missing = if (abiType == ElfAbiType.GNU_LINUX_GLIBC && rootfsDir != null) {
                // Without a rootfs, missing stays empty, so an ARM64 glibc binary is then treated
                // as fully resolved.
                findMissingLibraries(deps, rootfsDir, extraLibraryDirs)
            } else emptyList()

            // Compatibility needs all three: an AArch64 machine code, a glibc or static ABI, and
            // no unresolved libraries.
            val isDebianCompatible = isArm64 &&
                (abiType == ElfAbiType.GNU_LINUX_GLIBC || abiType == ElfAbiType.STATIC_ELF) &&
                missing.isEmpty()

            val msg = buildDiagnostic(eMachine, machineName, abiType, interpPath, missing)

            return ElfInspectionResult(
                path             = binaryFile.absolutePath,
                isElf            = true,
                is64Bit          = true,
                isLittleEndian   = le,
                machineCode      = eMachine,
                machineName      = machineName,
                elfType          = eType,
                interpreterPath  = interpPath,
                dependencies     = deps,
                missingLibraries = missing,
                abiType          = abiType,
                isDebianCompatible = isDebianCompatible,
                diagnosticMessage  = msg,
            )
        }
    }

    // ──────────────────────────────────────────────────────────────────────

    private data class LoadSegment(val vaddr: Long, val offset: Long, val filesz: Long)

    private fun parseNeededLibraries(
        raf: RandomAccessFile,
        fileLen: Long,
        order: ByteOrder,
        dynamicOff: Long,
        dynamicSize: Long,
        loadSegments: List<LoadSegment>,
    ): List<String> {
        /**
         * dynamicOff is -1 when no PT_DYNAMIC was found, as in static binaries, so those yield an
         * empty list here.
         */
        if (dynamicOff < 0 || dynamicSize < 16 || dynamicOff + dynamicSize > fileLen) return emptyList()

        // Hard cap at 1 MiB to be safe against malformed input
        if (dynamicSize > 1024 * 1024) return emptyList()
        // ELF64 Dyn entries: int64 d_tag; int64 d_val  (16 bytes each)
        val dynBuf = ByteArray(dynamicSize.toInt())
        raf.seek(dynamicOff)
        raf.readFully(dynBuf)
        val dynB = ByteBuffer.wrap(dynBuf).order(order)

        var strTabVaddr = -1L
        var strTabSize = 0L
        val neededOffsets = ArrayList<Long>()
        var off = 0
        /**
         * Each Dyn entry is 16 bytes; trailing bytes that do not form a full entry are ignored,
         * and DT_NULL ends the scan early.
         */
        while (off + 16 <= dynBuf.size) {
            val tag = dynB.getLong(off)
            val valOrPtr = dynB.getLong(off + 8)
            if (tag == DT_NULL) break
            when (tag) {
                // When a tag repeats, the last DT_STRTAB and DT_STRSZ values win, while every
                // DT_NEEDED offset is kept in order.
                DT_STRTAB  -> strTabVaddr = valOrPtr
                DT_STRSZ   -> strTabSize = valOrPtr
                DT_NEEDED  -> neededOffsets += valOrPtr
            }
            off += 16
        }

        /**
         * The string table is limited to 4 MiB before its bytes are allocated.
         */
        if (strTabVaddr < 0 || strTabSize <= 0 || strTabSize > 4 * 1024 * 1024) return emptyList()
        if (neededOffsets.isEmpty()) return emptyList()

        // Translate vaddr → file offset via PT_LOAD segments
        val strTabOff = vaddrToFileOffset(strTabVaddr, loadSegments) ?: return emptyList()
        if (strTabOff < 0 || strTabOff + strTabSize > fileLen) return emptyList()

        val strTab = ByteArray(strTabSize.toInt())
        raf.seek(strTabOff)
        raf.readFully(strTab)

        /**
         * Offsets outside the table are dropped; for a table "\0libc.so.6\0", offset 1 reads up to
         * the next NUL and gives "libc.so.6".
         */
        return neededOffsets.mapNotNull { sOff ->
            if (sOff < 0 || sOff >= strTab.size) null
            else {
                var end = sOff.toInt()
                // A name without a terminating NUL runs to the end of the table.
                while (end < strTab.size && strTab[end] != 0.toByte()) end++
                String(strTab, sOff.toInt(), end - sOff.toInt(), Charsets.UTF_8)
            }
        }
    }

    /**
     * Returns the first segment whose file-backed range contains vaddr; addresses past filesz have
     * no file bytes and give null.
     */
    private fun vaddrToFileOffset(vaddr: Long, segments: List<LoadSegment>): Long? {
        for (s in segments) {
            if (vaddr >= s.vaddr && vaddr < s.vaddr + s.filesz) {
                // With a segment at vaddr 0x10000, offset 0 and filesz 0x2000, vaddr 0x10400 maps
                // to file offset 0x400.
                return s.offset + (vaddr - s.vaddr)
            }
        }
        return null
    }

    private fun findMissingLibraries(
        needed: List<String>,
        rootfsDir: File,
        extraDirs: List<String>,
    ): List<String> {
        val searchRoots = ArrayList<File>()
        // Leading slashes are stripped so that "/vendor/lib64" becomes `<rootfs>/vendor/lib64`
        // instead of an absolute host path; blank entries are skipped.
        for (e in extraDirs) {
            val cleaned = e.trim().trimStart('/')
            if (cleaned.isNotEmpty()) searchRoots += File(rootfsDir, cleaned)
        }
        // The fixed directories are added after the extra ones, but the order does not change the
        // result because a library only needs to exist in any one of them.
        listOf(
            "lib/aarch64-linux-gnu",
            "usr/lib/aarch64-linux-gnu",
            "lib",
            "usr/lib",
            "usr/local/lib",
        ).forEach { searchRoots += File(rootfsDir, it) }

        // A name counts as missing only if no search root contains a file of that name; duplicate
        // DT_NEEDED names are kept as they appear.
        return needed.filter { libName ->
            searchRoots.none { dir -> File(dir, libName).exists() }
        }
    }

    /**
     * Branch order matters: the architecture test comes first, so any non-AArch64 binary gets the
     * CPU message whatever its ABI.
     */
    private fun buildDiagnostic(
        machineCode: Int,
        machineName: String,
        abi: ElfAbiType,
        interp: String?,
        missing: List<String>,
    ): String = when {
        machineCode != EM_AARCH64 ->
            "Incompatible CPU architecture: $machineName. Only ARM64 (AArch64) binaries can run directly without emulation."
        abi == ElfAbiType.STATIC_ELF ->
            "Static ARM64 ELF binary. Compatible with Debian PRoot execution."
        abi == ElfAbiType.ANDROID_BIONIC ->
            "Android Bionic ELF ($interp). This binary targets Android libc, not GNU/Linux glibc, and cannot link glibc libraries inside Debian."
        abi == ElfAbiType.GNU_LINUX_GLIBC && missing.isEmpty() ->
            "GNU/Linux ARM64 glibc ELF ($interp). All shared library dependencies resolved."
        abi == ElfAbiType.GNU_LINUX_GLIBC ->
            "GNU/Linux ARM64 glibc ELF missing shared libraries: ${missing.joinToString(", ")}. Install the corresponding Debian packages or set LD_LIBRARY_PATH."
        abi == ElfAbiType.OTHER_DYNAMIC_ELF ->
            "Dynamic ELF with non-standard interpreter ($interp). May require matching runtime linker inside rootfs."
        else ->
            "Inspect complete."
    }

    /**
     * Shared by the too-small and bad-magic cases, which differ only in the reason text.
     */
    private fun nonElfResult(file: File, reason: String) = ElfInspectionResult(
        path             = file.absolutePath,
        isElf            = false,
        is64Bit          = false,
        isLittleEndian   = true,
        machineCode      = 0,
        machineName      = "Non-ELF",
        elfType          = 0,
        interpreterPath  = null,
        dependencies     = emptyList(),
        missingLibraries = emptyList(),
        abiType          = ElfAbiType.NOT_EXECUTABLE_ELF,
        isDebianCompatible = false,
        diagnosticMessage  = reason,
    )
}
