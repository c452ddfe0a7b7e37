/*
 * Calls the view model's settings setters on a faked installed rootfs without the bound service.
 * It then checks the rewritten sources.list, the settings a fresh repository reads back, and the
 * proot environment and arguments built from them. A second test feeds broken JSON and expects
 * defaults.
 */
package dev.galdefen.linuxenv

import dev.galdefen.core.linux.rootfs.DebianMirror
import dev.galdefen.linuxenv.data.AppSettings
import dev.galdefen.linuxenv.data.AppSettingsRepository
import dev.galdefen.linuxenv.data.SerializableBindMount
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: settings are saved as JSON, read back, and applied to the next launch config. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app get() = TestHost.app

    @Test
    fun everySettingPersistsAndReachesTheLaunch() {
        val vm = TestHost.viewModel(bound = false)
        val host = File(app.filesDir, "hostdir").apply { mkdirs() }.path
        // An installed rootfs gets its sources.list rewritten for the new mirror.
        val rootfs = app.rootfsManager.getRootfsDir()
        // Empty files at these three paths are all the rootfs gets; setMirror must then write
        // sources.list into it.
        for (f in listOf("bin/bash", "usr/bin/dpkg", "etc/galdefen-initialized")) File(rootfs, f).apply { parentFile!!.mkdirs() }.writeText("")
        vm.setMirror(DebianMirror.USTC)
        // A line counts if it holds either the apt or the security URL.
        assertEquals(3, File(rootfs, "etc/apt/sources.list").readLines().count { DebianMirror.USTC.aptMirrorUrl in it || DebianMirror.USTC.securityMirrorUrl in it })
        vm.setDefaultShell("/bin/sh")
        // The expected settings hold 24, so this 30 must be lowered before saving.
        vm.setFontSize(30f)
        vm.setDarkTheme(false)
        vm.setWakeLockEnabled(false)
        vm.setDisableSeccomp(true)
        // Only FOO survives: the padded name is trimmed, the name with "=" dropped.
        vm.addEnvVar(" FOO ", "bar")
        vm.addEnvVar("A=B", "x")
        vm.removeEnvVar("EDITOR")
        vm.addExtraBindMount(host, "/mnt/gone")
        vm.addExtraBindMount(host, "/mnt/h")
        vm.addExtraBindMount("/no/such/dir", "/mnt/x")
        // Index 0 is /mnt/gone, leaving /mnt/h and the missing-source mount; settings keep both,
        // but the proot arguments must omit the missing one.
        vm.removeExtraBindMount(0)

        val expected = AppSettings(
            mirror = DebianMirror.USTC, defaultShell = "/bin/sh", terminalFontSizeSp = 24f,
            darkTheme = false, acquireWakeLock = false, disableSeccomp = true,
            extraBindMounts = listOf(SerializableBindMount(host, "/mnt/h"), SerializableBindMount("/no/such/dir", "/mnt/x")),
            customEnvVars = mapOf("FOO" to "bar"),
        )
        // A new repository instance, so this checks what was stored, not the view model's memory.
        assertEquals(expected, AppSettingsRepository(app).settings.value)

        val config = vm.buildCurrentLaunchConfig()
        val env = app.prootCommandBuilder.buildEnvironment(config)
        assertEquals("1", env["PROOT_NO_SECCOMP"])
        assertEquals("bar", env["FOO"])
        assertEquals("/bin/sh", env["SHELL"])
        val args = app.prootCommandBuilder.buildArgs(config, listOf("true"))
        assertEquals("-b", args[args.indexOf("$host:/mnt/h") - 1])
        assertFalse(args.any { it.endsWith(":/mnt/x") || it.endsWith(":/mnt/gone") })
    }

    @Test
    fun corruptFileFallsBackToDefaults() {
        File(app.filesDir, "galdefen_settings.json").writeText("{\"mirror\": 42,")
        assertEquals(AppSettings(), AppSettingsRepository(app).settings.value)
    }
}
