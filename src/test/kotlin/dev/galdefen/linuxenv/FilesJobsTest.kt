/*
 * Drives the Files tab through MainViewModel, with the service unbound, on a rootfs rebuilt before
 * each test from three marker files and root/proj/notes.txt. The tests cover browsing and
 * previewing, creating, copying, cutting, pasting and deleting, keeping guest paths inside the
 * rootfs, inspecting an ELF binary and a script, and importing and exporting through content URIs.
 * setUp waits until proj is listed, so each test starts in /root's listing. The jobs finish later
 * than the calls return, so each step is followed by until, which polls for up to five seconds and
 * reports the current banner on failure.
 */
package dev.galdefen.linuxenv

import android.net.Uri
import dev.galdefen.core.linux.elf.ElfAbiType
import dev.galdefen.linuxenv.ui.MainViewModel
import dev.galdefen.linuxenv.ui.screens.OpenEntryAction
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J6-J9: the Files tab's jobs through MainViewModel on a small hand-made rootfs. */
@RunWith(RobolectricTestRunner::class)
class FilesJobsTest {
    private val app get() = TestHost.app
    private lateinit var rootfs: File
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        // Clearing the rootfs first means each test starts from exactly the files put below.
        rootfs = app.rootfsManager.getRootfsDir().apply { deleteRecursively() }
        for (f in listOf("bin/bash", "usr/bin/dpkg", "etc/galdefen-initialized")) put(f, "")
        put("root/proj/notes.txt", "hello\n")
        vm = TestHost.viewModel(bound = false)
        until { "proj" in names() }
    }

    private fun put(path: String, text: String) =
        File(rootfs, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun names() = vm.fileEntries.value.map { it.name }
    private fun entry(n: String) = vm.fileEntries.value.first { it.name == n }

    /**
     * The failure message is built once, when until is called, so it shows the banner as it was at
     * that moment.
     */
    private fun until(cond: () -> Boolean) = TestHost.await("a state (banner: ${vm.statusBanner.value})", 5_000, cond)

    private fun open(path: String) {
        // Waiting for currentGuestPath keeps the next call from acting on the previous folder.
        vm.refreshDirectory(path)
        until { vm.currentGuestPath.value == path }
    }

    @Test
    fun listOpenUpAndPreview() {
        // On a folder, OpenEntryAction enters it; on a file, it loads the preview.
        OpenEntryAction(entry("proj"), vm).invoke()
        until { vm.currentGuestPath.value == "/root/proj" }
        assertEquals(listOf("notes.txt"), names())
        OpenEntryAction(entry("notes.txt"), vm).invoke()
        until { vm.previewedFile.value != null }
        // previewedFile pairs the guest path with the file's text.
        assertEquals("/root/proj/notes.txt" to "hello\n", vm.previewedFile.value)
        vm.dismissFilePreview()
        vm.navigateUpDirectory()
        until { vm.currentGuestPath.value == "/root" }
        vm.navigateUpDirectory()
        until { vm.currentGuestPath.value == "/" }
        // The root listing is expected in name order.
        assertEquals(listOf("bin", "etc", "root", "usr"), names())
    }

    @Test
    fun newCopyCutPasteDelete() {
        for (n in listOf("d", "f.txt", "g.txt")) {
            // New entries are made in the current folder, /root.
            if (n == "d") vm.createNewDirectory(n) else vm.createNewFile(n)
            until { n in names() }
        }
        // false copies; the cut below passes true, so g.txt must be gone from /root after its
        // paste.
        vm.copyOrCutFile("/root/f.txt", false)
        open("/root/d")
        vm.pasteClipboardHere()
        until { "f.txt" in names() }
        open("/root")
        vm.copyOrCutFile("/root/g.txt", true)
        open("/root/d")
        vm.pasteClipboardHere()
        until { "g.txt" in names() }
        assertTrue(File(rootfs, "root/f.txt").isFile)
        assertFalse(File(rootfs, "root/g.txt").exists())
        // A copied directory is pasted with all it holds, its links as links.
        Files.createSymbolicLink(File(rootfs, "root/d/zone").toPath(), File("/usr/share/zoneinfo/none").toPath())
        vm.copyOrCutFile("/root/d", false)
        open("/root/proj")
        vm.pasteClipboardHere()
        until { "d" in names() }
        assertTrue(File(rootfs, "root/proj/d/g.txt").isFile)
        assertTrue(Files.isSymbolicLink(File(rootfs, "root/proj/d/zone").toPath()))
        open("/root")
        vm.deleteFileEntry("/root/d")
        until { "d" !in names() }
        assertFalse(File(rootfs, "root/d").exists())
    }

    @Test
    fun guestPathsAndNamesStayInsideTheRootfs() {
        // Leading .. parts stop at the guest root, so /../../etc maps to rootfs/etc.
        assertEquals(File(rootfs, "etc"), app.linuxFileManager.resolveGuestPath("/../../etc"))
        val outside = File(app.filesDir, "outside/keep.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        // root/out leads outside the rootfs, so listing it and deleting through it must each be
        // refused with an escapes-rootfs banner.
        Files.createSymbolicLink(File(rootfs, "root/out").toPath(), outside.parentFile!!.toPath())
        vm.refreshDirectory("/root/out")
        until { vm.statusBanner.value?.contains("escapes rootfs") == true }
        vm.clearBanner()
        vm.deleteFileEntry("/root/out/keep.txt")
        until { vm.statusBanner.value?.contains("escapes rootfs") == true }
        vm.deleteFileEntry("/")
        until { vm.statusBanner.value == "Cannot delete root directory" }
        // Empty, blank, dot-dot, slash and NUL names are each refused. The banner is cleared first
        // so that each refusal shows anew.
        for (bad in listOf("", " ", "..", "a/b", "x\u0000y")) {
            vm.clearBanner()
            vm.createNewFile(bad)
            until { vm.statusBanner.value?.startsWith("Invalid file name") == true }
        }
        assertTrue(outside.isFile)
        // The refused names created nothing, and nothing was removed.
        assertEquals(listOf("out", "proj"), File(rootfs, "root").list()!!.sorted())
        // Deleting a link inside the rootfs removes the link, not what it points to.
        Files.createSymbolicLink(File(rootfs, "root/usr").toPath(), File("../usr").toPath())
        vm.deleteFileEntry("/root/usr")
        until { "usr" !in File(rootfs, "root").list()!! }
        assertTrue(File(rootfs, "usr/bin/dpkg").isFile)
    }

    @Test
    fun inspectElfAndScript() {
        // arm64 ELF64: PT_LOAD, PT_INTERP, PT_DYNAMIC (DT_NEEDED libc.so.6, libfoo.so.1)
        val b = ByteBuffer.allocate(368).order(ByteOrder.LITTLE_ENDIAN)
        b.put("\u007fELF".toByteArray()).put(byteArrayOf(2, 1, 1))
        b.putShort(16, 3).putShort(18, 183).putLong(32, 64).putShort(54, 56).putShort(56, 3)
        // Writes program header i at 64 + i * 56 (entry 2 at 176), with its type, file offset,
        // address and size.
        fun ph(i: Int, type: Int, off: Long, size: Long) {
            val p = 64 + i * 56
            b.putInt(p, type).putLong(p + 8, off).putLong(p + 16, off).putLong(p + 32, size)
        }
        // Segment 0 spans the whole 368-byte file. The 27-byte interpreter (26 characters plus
        // NUL) sits at 232, and the 80-byte dynamic table sits at 288, ending at 368.
        ph(0, 1, 0, 368); ph(1, 3, 232, 27); ph(2, 2, 288, 80)
        b.position(232); b.put("/lib/ld-linux-aarch64.so.1\u0000".toByteArray())
        // In this string table, libc.so.6 starts at offset 1 and libfoo.so.1 at 11 (1 + 9 letters
        // + 1 NUL), for 23 bytes in all.
        b.position(260); b.put("\u0000libc.so.6\u0000libfoo.so.1\u0000".toByteArray())
        // Four tag-value pairs: two needed-library offsets (1 and 11), the table address 260 and
        // its size 23. The zero bytes left up to 368 end the table.
        longArrayOf(1, 1, 1, 11, 5, 260, 10, 23).forEachIndexed { i, v -> b.putLong(288 + i * 8, v) }
        File(rootfs, "root/app").writeBytes(b.array())
        put("lib/aarch64-linux-gnu/libc.so.6", "")
        put("root/run.sh", "#!/bin/sh\necho hi\n")
        vm.refreshDirectory()
        until { "run.sh" in names() }

        vm.inspectElfBinary(entry("app"))
        until { vm.inspectedElf.value != null }
        val elf = vm.inspectedElf.value!!
        assertEquals(183, elf.machineCode)
        assertEquals(ElfAbiType.GNU_LINUX_GLIBC, elf.abiType)
        assertEquals("/lib/ld-linux-aarch64.so.1", elf.interpreterPath)
        assertEquals(listOf("libc.so.6", "libfoo.so.1"), elf.dependencies)
        // Only libfoo.so.1 is missing, because libc.so.6 was put under lib/aarch64-linux-gnu.
        assertEquals(listOf("libfoo.so.1"), elf.missingLibraries)
        assertFalse(elf.isDebianCompatible)

        vm.dismissElfInspection()
        vm.inspectElfBinary(entry("run.sh"))
        until { vm.inspectedElf.value != null }
        assertEquals(ElfAbiType.SCRIPT_SHEBANG, vm.inspectedElf.value!!.abiType)
        assertEquals("/bin/sh", vm.inspectedElf.value!!.interpreterPath)
    }

    @Test
    fun importAndExportThroughDocuments() {
        val resolver = shadowOf(app.contentResolver)
        val src = Uri.parse("content://docs/hello.txt")
        // The shadow resolver serves these bytes when the import opens the content URI.
        resolver.registerInputStream(src, ByteArrayInputStream("from android".toByteArray()))
        vm.importDocumentToShared(src)
        until { vm.statusBanner.value == "Imported to /storage/shared/hello.txt" }
        assertEquals("from android", File(app.rootfsManager.getSharedDir(), "hello.txt").readText())
        open("/storage/shared")
        assertTrue("hello.txt" in names())

        val out = ByteArrayOutputStream()
        val dst = Uri.parse("content://docs/out.txt")
        // The export's output stream is this in-memory buffer, so its text can be compared
        // directly.
        resolver.registerOutputStream(dst, out)
        open("/root/proj")
        vm.exportFileToUri(entry("notes.txt"), dst)
        until { vm.statusBanner.value == "Exported notes.txt to Android storage" }
        assertEquals("hello\n", out.toString())
    }
}
