package dev.galdefen.linuxenv

import android.app.Application
import dev.galdefen.core.linux.apt.AptPackageManager
import dev.galdefen.core.linux.files.LinuxFileManager
import dev.galdefen.core.linux.files.SafStorageBridge
import dev.galdefen.core.linux.process.ProcessMonitor
import dev.galdefen.core.linux.proot.ProotCommandBuilder
import dev.galdefen.core.linux.rootfs.RootfsManager
import dev.galdefen.linuxenv.data.AppSettingsRepository

/**
 * Application class — holds singleton instances of core managers.
 *
 * These are created once in [onCreate] and shared across the app.
 */
class GaldefenApplication : Application() {

    /** Repository for app settings */
    lateinit var settingsRepository: AppSettingsRepository
        private set

    /** PRoot command builder */
    lateinit var prootCommandBuilder: ProotCommandBuilder
        private set

    /** Rootfs manager */
    lateinit var rootfsManager: RootfsManager
        private set

    /** APT package manager */
    lateinit var aptPackageManager: AptPackageManager
        private set

    /** Process monitor */
    lateinit var processMonitor: ProcessMonitor
        private set

    /** Linux file manager working on the rootfs directory */
    lateinit var linuxFileManager: LinuxFileManager
        private set

    /** SAF storage bridge working on the shared directory */
    lateinit var safStorageBridge: SafStorageBridge
        private set

    /**
     * Android calls this before any activity, service or receiver starts, so those can read these
     * properties. Reading one before this method assigns it throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()

        // Initialise core dependencies — order matters
        settingsRepository = AppSettingsRepository(this)
        prootCommandBuilder = ProotCommandBuilder(this)
        // prootCommandBuilder must already be assigned here, since this and the next two
        // constructors take it as an argument.
        rootfsManager = RootfsManager(this, prootCommandBuilder)
        // Needs rootfsManager from the line above, as well as prootCommandBuilder.
        aptPackageManager = AptPackageManager(prootCommandBuilder, rootfsManager)
        processMonitor = ProcessMonitor(prootCommandBuilder)

        // These depend on directories provided by rootfsManager
        linuxFileManager = LinuxFileManager(rootfsManager.getRootfsDir(), rootfsManager.getSharedDir())
        safStorageBridge = SafStorageBridge(this, rootfsManager.getSharedDir())
    }
}
