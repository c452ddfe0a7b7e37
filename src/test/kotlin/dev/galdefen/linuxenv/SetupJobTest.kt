/*
 * Runs the app's setup against ImageServer, started once per class as a separate JVM that serves
 * build directories under target/image-server/builds. The first test links the debootstrapped
 * guest archive into a build and expects a full install with sshd configured. The second serves a
 * small generated archive to test a resumed download, extraction of path-escaping, link and
 * permission entries, and rejection of a checksum mismatch. Each test clears the served folder
 * first.
 */
package dev.galdefen.linuxenv

import dev.galdefen.core.linux.rootfs.BootstrapPhase
import dev.galdefen.linuxenv.ui.MainViewModel
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J1 and J2 against stubs/ImageServer.java, which the JVM reaches under the mirrors' own names
 * (surefire's -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore point at the files it writes).
 */
@RunWith(RobolectricTestRunner::class)
class SetupJobTest {

    companion object {
        private val served = File("target/image-server/builds")
        private var server: Process? = null

        @BeforeClass @JvmStatic
        fun startImageServer() {
            served.deleteRecursively()
            served.mkdirs()
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/ImageServer.java", served.path,
                "target/image-server/truststore.p12", "target/image-server/hosts").start()
            // Blocks on the server's first output line; "ready" comes only after it listens, and a
            // process that dies first yields null and fails here.
            val ready = server!!.inputStream.bufferedReader().readLine()
            assertEquals("ready", ready)
        }

        @AfterClass @JvmStatic
        fun stopImageServer() {
            server?.destroy()
        }
    }

    /** Setup ends by starting sshd, which must not outlive the test. */
    @After
    fun stopEnvironment() = TestHost.service.stopEnvironment()

    /**
     * Names must be 8 digits, underscore, HH:MM, e.g. 20260101_05:24, or the server neither lists
     * nor serves them.
     */
    private fun build(name: String) = File(served, name).apply { mkdirs() }

    /** Starts setup and waits for this run (not an earlier one) to end. */
    private fun install(vm: MainViewModel, resume: Boolean = true) {
        // Kept by reference: the wait ends only on a different progress object in a final phase,
        // so a COMPLETED left from an earlier install does not end it at once.
        val before = vm.bootstrapProgress.value
        vm.initializeLinuxEnvironment(installFullDevSuite = false, resumeIfPossible = resume)
        // 900_000 ms is fifteen minutes.
        TestHost.await("setup", 900_000) {
            vm.bootstrapProgress.value.let { it !== before && (it.phase == BootstrapPhase.COMPLETED || it.phase == BootstrapPhase.FAILED) }
        }
    }

    @Test
    fun downloadAndInstallDebianThenShowTheOverview() {
        served.listFiles()!!.forEach { it.deleteRecursively() }
        // A symlink, not a copy; the server's size and read calls follow it to the guest archive.
        Files.createSymbolicLink(File(build("20260101_05:24"), "rootfs.tar.xz").toPath(),
            File(TestHost.guestDir, "rootfs.tar.xz").absoluteFile.toPath())
        val vm = TestHost.viewModel()
        assertFalse(vm.envStatus.value.isInstalled)

        install(vm)
        val progress = vm.bootstrapProgress.value
        assertEquals(progress.error, BootstrapPhase.COMPLETED, progress.phase)
        val rootfs = TestHost.app.rootfsManager.getRootfsDir()
        assertTrue(File(rootfs, "etc/galdefen-ssh-configured").exists())
        assertTrue(File(rootfs, "etc/ssh/ssh_host_ed25519_key").exists())
        // The overview figures can arrive after COMPLETED, so they are polled.
        TestHost.await("overview") { vm.envStatus.value.installedPackageCount > 50 }
        assertTrue(vm.envStatus.value.isInstalled && vm.envStatus.value.rootfsSizeBytes > 50_000_000)
    }

    /** A made-up rootfs: enough for isRootfsInstalled and a configured sshd, plus the tricky entries. */
    private fun smallRootfs(): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        TarArchiveOutputStream(XZCompressorOutputStream(bytes)).use { tar ->
            fun file(name: String, text: String, mode: Int = 0b111101101) {
                val data = text.toByteArray()
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = data.size.toLong(); this.mode = mode })
                tar.write(data)
                tar.closeArchiveEntry()
            }
            // Each file's content is its own path, so the hard link below can be checked by its
            // text.
            for (name in listOf("./bin/bash", "./usr/bin/dpkg", "./usr/sbin/sshd", "./etc/galdefen-ssh-configured")) file(name, name)
            // Normalises to ../escaped, one level above the rootfs; extraction must not create it.
            file("./usr/../../escaped", "outside")
            // 0b110000000 is octal 600, expected back as rw-------.
            file("./etc/secret", "s", 0b110000000)
            tar.putArchiveEntry(TarArchiveEntry("./bin/sh", TarArchiveEntry.LF_SYMLINK).apply { linkName = "bash" })
            tar.closeArchiveEntry()
            // A hard link, so usr/bin/bash must hold bin/bash's content, "./bin/bash".
            tar.putArchiveEntry(TarArchiveEntry("./usr/bin/bash", TarArchiveEntry.LF_LINK).apply { linkName = "./bin/bash" })
            tar.closeArchiveEntry()
        }
        return bytes.toByteArray()
    }

    @Test
    fun resumesExtractsSafelyAndRejectsABadChecksum() {
        served.listFiles()!!.forEach { it.deleteRecursively() }
        val archive = smallRootfs()
        File(build("20260102_01:00"), "rootfs.tar.xz").writeBytes(archive)
        val vm = TestHost.viewModel()
        val manager = TestHost.app.rootfsManager
        // A partial download from an earlier run is resumed with a Range request.
        File(manager.getDownloadsCacheDir().apply { mkdirs() }, "rootfs.tar.xz.part").writeBytes(archive.copyOf(archive.size / 2))

        install(vm)
        val done = vm.bootstrapProgress.value
        assertEquals(done.error, BootstrapPhase.COMPLETED, done.phase)
        assertTrue(done.logTail.any { it.startsWith("Resuming download from byte ${archive.size / 2}") })
        val rootfs = manager.getRootfsDir()
        assertFalse(File(rootfs.parentFile, "escaped").exists())
        assertEquals("bash", Files.readSymbolicLink(File(rootfs, "bin/sh").toPath()).toString())
        assertEquals("./bin/bash", File(rootfs, "usr/bin/bash").readText())
        assertEquals("rw-------", Files.getPosixFilePermissions(File(rootfs, "etc/secret").toPath())
            .let { java.nio.file.attribute.PosixFilePermissions.toString(it) })

        // A newer build whose SHA256SUMS does not match: FAILED with the error, the bad archive deleted.
        val newer = build("20260103_01:00")
        // One zero byte is appended while SHA256SUMS holds the digest of the unchanged archive, so
        // verification must fail.
        File(newer, "rootfs.tar.xz").writeBytes(archive + 0)
        val sha = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        File(newer, "SHA256SUMS").writeText("$sha  rootfs.tar.xz\n")
        install(vm, resume = false)
        val failed = vm.bootstrapProgress.value
        assertEquals(BootstrapPhase.FAILED, failed.phase)
        assertTrue(failed.error!!.startsWith("SHA-256 verification failed"))
        assertFalse(File(manager.getDownloadsCacheDir(), "rootfs.tar.xz").exists())
        TestHost.await("banner") { vm.statusBanner.value?.startsWith("Initialization failed") == true }
    }
}
