/*
 * Drives MainViewModel's environment jobs against the test host's rootfs: listing and killing
 * guest processes, parsing ps rows and scanning the host's /proc, creating, listing and restoring
 * tar.gz backups, deleting the environment, and cleaning the APT and PRoot temp caches. Most tests
 * fill the rootfs with a few marker files and use a view model whose service stays unbound. Only
 * the process test installs and runs the real guest. Every wait polls a condition on the view
 * model's state values through TestHost.await.
 */
package dev.galdefen.linuxenv

import dev.galdefen.core.linux.process.LinuxProcessInfo
import dev.galdefen.core.linux.process.ProcessMonitor
import dev.galdefen.linuxenv.ui.MainViewModel
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.random.Random
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13-J16 through MainViewModel; only J13's listing and killing run the guest. */
@RunWith(RobolectricTestRunner::class)
class EnvironmentJobsTest {
    /**
     * These are getters, not stored values, so each use reads the current app and its rootfs dir.
     */
    private val app get() = TestHost.app
    private val rootfs get() = app.rootfsManager.getRootfsDir()

    /**
     * Creates missing parent folders, writes text (x by default) and returns the file, so callers
     * can chain apply. The folder defaults to the rootfs.
     */
    private fun put(path: String, text: String = "x", dir: File = rootfs) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }
    /**
     * Reads and sets POSIX permissions as a nine-letter string such as rw-r--r--, so the test file
     * system must support POSIX attributes.
     */
    private var File.mode: String
        get() = PosixFilePermissions.toString(Files.getPosixFilePermissions(toPath()))
        set(m) { Files.setPosixFilePermissions(toPath(), PosixFilePermissions.fromString(m)) }

    /** A made-up installed rootfs; the service stays unbound, so no sshd is set up in it. */
    private fun madeUpViewModel(): MainViewModel {
        // These four marker files stand for an installed, initialized rootfs, and each holds the
        // default text x.
        for (f in listOf("bin/bash", "usr/bin/dpkg", "etc/galdefen-initialized", "root/.profile")) put(f)
        return TestHost.viewModel(bound = false)
    }

    /**
     * Polls done against processes.value for up to 60 s. refreshProcesses is called on the first
     * check and then once every 40 checks (the 41st, 81st and so on); the checks in between only
     * read the current list.
     */
    private fun MainViewModel.awaitProcesses(what: String, done: (List<LinuxProcessInfo>) -> Boolean) {
        var i = 0
        TestHost.await(what, 60_000) {
            if (i++ % 40 == 0) refreshProcesses()
            done(processes.value)
        }
    }

    /**
     * The match is on a substring, so the log's time prefix does not get in the way.
     */
    private fun MainViewModel.awaitLog(text: String) = TestHost.await(text) { runtimeLogs.value.any { text in it } }

    @Test
    fun listAndKillGuestProcesses() {
        TestHost.installGuest()
        val vm = TestHost.viewModel()
        try {
            vm.createTerminalSession()
            TestHost.await("a session") { vm.sessions.value.isNotEmpty() }
            val session = vm.sessions.value.single()
            // In the foreground, so that a failed test's hangup ends them.
            val n = 400 + Random.nextInt(500)
            // PIPESTATUS holds both exit statuses of the pipeline in order. The dollar sign is
            // escaped so Kotlin does not interpolate it, and the carriage return acts as Enter.
            session.writeText("sleep $n | sleep $n.5; echo st=\${PIPESTATUS[*]}\r")
            val sleeps = { ps: List<LinuxProcessInfo> -> ps.filter { it.args == "sleep $n" || it.args == "sleep $n.5" } }
            vm.awaitProcesses("both sleeps listed") { sleeps(it).size == 2 }
            // Sorting by args puts "sleep n" before "sleep n.5", so the first gets the plain kill
            // and the second the forced one.
            val (term, kill) = sleeps(vm.processes.value).sortedBy { it.args }
            vm.killProcess(term.pid, force = false)
            vm.killProcess(kill.pid, force = true)
            vm.awaitProcesses("both gone") { sleeps(it).isEmpty() }
            // The shell saw which signal ended each: 128 + 15 and 128 + 9.
            TestHost.await("exit statuses") {
                // Each visible line is rebuilt from its cells' text and trimmed, so the whole line
                // must read exactly "st=143 137".
                session.snapshot.value.visibleLines.any { l -> l.cells.joinToString("") { it.text }.trim() == "st=143 137" }
            }
        } finally {
            // Stopping the environment in finally ends the guest even when an assertion fails.
            TestHost.service.stopEnvironment()
        }
    }

    @Test
    fun psRowsAndTheHostProcFallback() {
        // The input mixes two good rows with a short line, a blank line, a row for ps itself and a
        // row for pid 3. The expected result drops the short and blank lines and the ps row. It
        // puts pid 3 before 12, and it keeps the double space inside the args.
        val rows = ProcessMonitor.parsePsOutput(" 12  1 S bash  bash -c a  b\nbad\n\n 7 12 R ps ps -eo pid,ppid,stat\n 3 0 Ss init\n")
        assertEquals(listOf(3 to "init", 12 to "bash -c a  b"), rows.map { it.pid to it.args })
        // No /bin/ps in the made-up rootfs: the host's /proc is scanned instead.
        val child = ProcessBuilder("bash", "-c", "exec -a /opt/bash-probe sleep 300").start()
        try {
            val vm = madeUpViewModel()
            vm.awaitProcesses("the host child") { ps -> ps.any { it.pid == child.pid().toInt() } }
            val row = vm.processes.value.single { it.pid == child.pid().toInt() }
            assertEquals("bash-probe" to "/opt/bash-probe 300", row.command to row.args)
        } finally {
            // The kill sits in finally so the 300-second sleep cannot outlive a failed test.
            child.destroyForcibly()
        }
    }

    @Test
    fun backupListAndRestore() {
        put("etc/motd", "original")
        val key = put("root/.ssh/id").apply { mode = "rw-------" }
        val tool = put("usr/bin/tool").apply { mode = "rwxr-xr-x" }
        val home = File(rootfs, "root").apply { mode = "rwx------" }
        val vm = madeUpViewModel()
        // A relative link made just before the backup, so that the restore must bring it back as a
        // link with the same target text.
        Files.createSymbolicLink(File(rootfs, "bin/sh").toPath(), File("bash").toPath())
        vm.createBackup()
        TestHost.await("backup") { vm.backups.value.isNotEmpty() }
        val backup = vm.backups.value.single()
        // An older one, crafted with a `../` entry and an absolute one.
        val crafted = File(backup.parentFile, "crafted.tar.gz")
        TarArchiveOutputStream(GzipCompressorOutputStream(crafted.outputStream())).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            // The second constructor argument keeps the absolute name's leading slash. Of these
            // three names, only etc/inside is expected to land in the rootfs.
            for (name in listOf("../escaped", File(app.filesDir, "absolute").path, "etc/inside")) {
                tar.putArchiveEntry(TarArchiveEntry(name, true))
                tar.closeArchiveEntry()
            }
            // A file and a hard link to it, as system rootfs archives hold.
            tar.putArchiveEntry(TarArchiveEntry("etc/issue").apply { size = 6 })
            tar.write("Debian".toByteArray())
            tar.closeArchiveEntry()
            // A hard-link entry carries no data; after the restore, etc/issue.net must read the
            // linked file's text.
            tar.putArchiveEntry(TarArchiveEntry("etc/issue.net", TarConstants.LF_LINK).apply { linkName = "etc/issue" })
            tar.closeArchiveEntry()
        }
        // The crafted archive is made one minute older, so the newest-first list reads [backup,
        // crafted].
        crafted.setLastModified(backup.lastModified() - 60_000)
        vm.refreshBackups()
        TestHost.await("newest first") { vm.backups.value == listOf(backup, crafted) }

        put("etc/motd", "changed")
        File(rootfs, "bin/sh").delete()
        // All three modes are changed so that only the restore can set rw-------, rwxr-xr-x and
        // rwx------ back.
        for (f in listOf(key, tool, home)) f.mode = "rw-r--r--"
        vm.restoreBackup(backup)
        vm.awaitLog("Restored rootfs from ${backup.name}")
        assertEquals("original", File(rootfs, "etc/motd").readText())
        assertEquals("bash", Files.readSymbolicLink(File(rootfs, "bin/sh").toPath()).toString())
        assertEquals(listOf("rw-------", "rwxr-xr-x", "rwx------"), listOf(key, tool, home).map { it.mode })

        vm.restoreBackup(crafted)
        vm.awaitLog("Restored rootfs from crafted.tar.gz")
        assertTrue(File(rootfs, "etc/inside").exists())
        assertEquals("Debian", File(rootfs, "etc/issue.net").readText())
        // Neither escaping entry may exist in filesDir, which is where the absolute entry points.
        for (name in listOf("escaped", "absolute")) assertFalse(name, File(app.filesDir, name).exists())
    }

    @Test
    fun deleteAndRestoreLeaveWhatALinkPointsAt() {
        // As Debian's var/run -> /run: an absolute link to a folder outside the rootfs.
        val kept = put("kept", dir = File(app.cacheDir, "outside"))
        val vm = madeUpViewModel()
        val link = File(rootfs, "root/outside-link").toPath()
        Files.createSymbolicLink(link, kept.parentFile.toPath())
        vm.createBackup()
        TestHost.await("backup") { vm.backups.value.isNotEmpty() }
        vm.restoreBackup(vm.backups.value.single())
        vm.awaitLog("Restored rootfs")
        // After the restore, the link must still be a link, and the file behind it must be
        // untouched.
        assertTrue(Files.isSymbolicLink(link) && kept.exists())

        vm.deleteLinuxEnvironment()
        TestHost.await("deleted") { vm.statusBanner.value == "Linux environment deleted." }
        assertFalse(rootfs.exists())
        // Deleting the rootfs removes the link but leaves the folder it pointed at.
        assertTrue(kept.exists())
    }

    @Test
    fun cleanCacheDeleteTheEnvironmentAndTheLog() {
        val deb = put("var/cache/apt/archives/tool_1.0_all.deb", "d".repeat(3072))
        // The temp part is PRoot's PROOT_TMP_DIR, not the guest's /tmp.
        val tmp = put("p/blob", "t".repeat(2048), app.rootfsManager.getProotTmpDir())
        val vm = madeUpViewModel()
        TestHost.await("overview") { vm.envStatus.value.rootfsSizeBytes > 0 }
        val size = vm.envStatus.value.rootfsSizeBytes
        vm.cleanCache()
        // Only the 3072-byte deb falls inside rootfsSizeBytes, so the size drops by that much. The
        // banner counts both files: 3072 + 2048 = 5120 bytes, shown as 5.0 KB.
        TestHost.await("overview refreshed") { vm.envStatus.value.rootfsSizeBytes == size - 3072 }
        assertEquals("Cleaned 5.0 KB of APT/temp cache.", vm.statusBanner.value)
        assertFalse(deb.exists() || tmp.exists())

        vm.deleteLinuxEnvironment()
        TestHost.await("deleted") { vm.statusBanner.value == "Linux environment deleted." }
        assertFalse(rootfs.exists())
        // Three log lines are expected: one for the clean, then one for the stop and one for the
        // delete. A regex strips each line's [hh:mm:ss] prefix, and if a line lacks it,
        // matchEntire returns null and the !! throws.
        TestHost.await("not installed") { !vm.envStatus.value.isInstalled }

        // J16: each operation is logged with its time; the banner is dismissed.
        assertEquals(
            listOf("Cleaned 5.0 KB of APT/temp cache.", "Stopped Linux environment and closed active PTY sessions.", "Deleted Debian rootfs."),
            vm.runtimeLogs.value.map { Regex("""\[\d\d:\d\d:\d\d] (.+)""").matchEntire(it)!!.groupValues[1] },
        )
        // After clearBanner, statusBanner must be null.
        vm.clearBanner()
        assertNull(vm.statusBanner.value)
    }
}
