package dev.galdefen.linuxenv

import android.content.ComponentName
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import dev.galdefen.core.linux.terminal.TerminalSession
import dev.galdefen.linuxenv.service.LinuxEnvironmentService
import dev.galdefen.linuxenv.ui.MainViewModel
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What Android does for the app on a device and Robolectric leaves to the test: the native library
 * directory (stubs/, as the installer would fill it), the bound service, the main looper.
 */
object TestHost {
    val app: GaldefenApplication get() = RuntimeEnvironment.getApplication() as GaldefenApplication

    /** The debootstrapped guest that stubs/make-rootfs.sh made (rootfs/ and rootfs.tar.xz). */
    val guestDir = File(System.getProperty("galdefen.guest", "target/guest"))

    lateinit var service: LinuxEnvironmentService

    /**
     * Call before the view model or the activity is made. Unbound, the service is left out (no sshd
     * set up), for jobs on a made-up rootfs.
     */
    fun prepare(bound: Boolean = true) {
        // AndroidViewModelFactory keeps the first test's Application in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val component = ComponentName(app, LinuxEnvironmentService::class.java)
        if (!bound) return shadowOf(app).declareComponentUnbindable(component)
        service = Robolectric.buildService(LinuxEnvironmentService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null))
    }

    fun viewModel(bound: Boolean = true): MainViewModel {
        prepare(bound)
        return MainViewModel(app).also { idle() }
    }

    /** The text a terminal session shows. */
    fun screen(session: TerminalSession) = session.snapshot.value.visibleLines.joinToString("\n") { line ->
        line.cells.joinToString("") { it.text }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (the view model's work hops between IO and main). */
    fun await(what: String, timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /** Copies the guest into the app's rootfs, marked as installed (setup itself is SetupJobTest's). */
    fun installGuest() {
        val rootfs = app.rootfsManager.getRootfsDir()
        rootfs.parentFile!!.mkdirs()
        val cp = ProcessBuilder("cp", "-a", File(guestDir, "rootfs").path, rootfs.path).inheritIO().start()
        assertTrue("copy of the guest rootfs", cp.waitFor() == 0)
        File(rootfs, "etc/galdefen-initialized").writeText("test\n")
    }
}
