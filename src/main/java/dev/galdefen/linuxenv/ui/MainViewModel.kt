/*
 * Holds the UI state for a Linux environment screen as a set of private MutableStateFlows with
 * read-only StateFlow views, and turns user actions into calls on application-level managers. Each
 * async action runs in viewModelScope and reports its Result back through the flows, mostly as a
 * status banner or a runtime log line. Terminal sessions, the active session and running flags
 * come from a bound LinuxEnvironmentService: its flows are copied into local ones once the binding
 * connects. Until that happens, boundService is null and calls that go through it do nothing. Most
 * guest commands are built from a fresh ProotLaunchConfig taken from the current settings.
 */
package dev.galdefen.linuxenv.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.galdefen.core.linux.apt.AptPackageInfo
import dev.galdefen.core.linux.elf.ElfInspectionResult
import dev.galdefen.core.linux.elf.ElfInspector
import dev.galdefen.core.linux.files.LinuxFileEntry
import dev.galdefen.core.linux.process.LinuxProcessInfo
import dev.galdefen.core.linux.proot.CommandExecutionResult
import dev.galdefen.core.linux.proot.ProotLaunchConfig
import dev.galdefen.core.linux.rootfs.BootstrapProgress
import dev.galdefen.core.linux.rootfs.DebianMirror
import dev.galdefen.core.linux.rootfs.LinuxEnvironmentStatus
import dev.galdefen.core.linux.rootfs.RootfsManager
import dev.galdefen.core.linux.terminal.TerminalSession
import dev.galdefen.linuxenv.GaldefenApplication
import dev.galdefen.linuxenv.data.AppSettings
import dev.galdefen.linuxenv.data.SerializableBindMount
import dev.galdefen.linuxenv.service.LinuxEnvironmentService
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Central ViewModel bridging terminal sessions, rootfs management,
 * packages, settings, and the foreground service.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast assumes the manifest's Application class is GaldefenApplication; any other
     * Application type throws ClassCastException when the ViewModel is created.
     */
    private val app = application as GaldefenApplication

    // Settings
    val settings: StateFlow<AppSettings> = app.settingsRepository.settings

    // Rootfs bootstrap progress
    val bootstrapProgress: StateFlow<BootstrapProgress> = app.rootfsManager.progress

    // UI navigation
    private val _selectedTab = MutableStateFlow(NavTab.HOME)
    /**
     * Tab changes made through selectTab also trigger data refreshes for that tab, while some
     * internal flows write this flow directly and skip those refreshes.
     */
    val selectedTab: StateFlow<NavTab> = _selectedTab.asStateFlow()

    // Environment
    private val _envStatus = MutableStateFlow(
        LinuxEnvironmentStatus(
            app.rootfsManager.isRootfsInstalled(),
            "Debian 12 (Bookworm)",
            "arm64 (aarch64)",
            0L,
            0,
            settings.value.defaultShell,
            settings.value.mirror
        )
    )
    /**
     * Starts as a placeholder with fixed distro and architecture labels and zero counters, built
     * from settings.value at construction time; refreshEnvironmentStatus later replaces it with
     * values read from rootfsManager.
     */
    val envStatus: StateFlow<LinuxEnvironmentStatus> = _envStatus.asStateFlow()

    // Terminal sessions
    // Galdefen supports multiple PTY sessions.
    private val _sessions = MutableStateFlow<List<TerminalSession>>(emptyList())
    /**
     * Filled only by the service collector in serviceConnection, so it stays empty until the
     * binding connects, even if sessions already exist in the service.
     */
    val sessions: StateFlow<List<TerminalSession>> = _sessions.asStateFlow()

    /**
     * Null both before the service connects and whenever the service reports no active session.
     */
    private val _activeSessionId = MutableStateFlow<String?>(null)
    val activeSessionId: StateFlow<String?> = _activeSessionId.asStateFlow()

    /**
     * Mirrors the service flag; selectTab uses it to decide whether to load the process list.
     */
    private val _environmentRunning = MutableStateFlow(false)
    val environmentRunning: StateFlow<Boolean> = _environmentRunning.asStateFlow()

    private val _sshRunning = MutableStateFlow(false)
    val sshRunning: StateFlow<Boolean> = _sshRunning.asStateFlow()

    /**
     * Only non-loopback IPv4 addresses of interfaces that are up; see refreshDeviceIps.
     */
    private val _deviceIpAddresses = MutableStateFlow<List<String>>(emptyList())
    val deviceIpAddresses: StateFlow<List<String>> = _deviceIpAddresses.asStateFlow()

    // File manager
    private val _currentGuestPath = MutableStateFlow("/root")
    val currentGuestPath: StateFlow<String> = _currentGuestPath.asStateFlow()

    private val _fileEntries = MutableStateFlow<List<LinuxFileEntry>>(emptyList())
    val fileEntries: StateFlow<List<LinuxFileEntry>> = _fileEntries.asStateFlow()

    /**
     * Holds a single entry; a new copy or cut replaces the previous one, and pasteClipboardHere
     * clears it afterwards.
     */
    private val _clipboardFile = MutableStateFlow<Pair<String, Boolean>?>(null) // Pair<FilePath, IsCut>
    val clipboardFile: StateFlow<Pair<String, Boolean>?> = _clipboardFile.asStateFlow()

    private val _inspectedElf = MutableStateFlow<ElfInspectionResult?>(null)
    val inspectedElf: StateFlow<ElfInspectionResult?> = _inspectedElf.asStateFlow()

    /**
     * First is the guest path, second is the preview text returned by readFilePreview; null means
     * no preview is shown.
     */
    private val _previewedFile = MutableStateFlow<Pair<String, String>?>(null)
    val previewedFile: StateFlow<Pair<String, String>?> = _previewedFile.asStateFlow()

    // Packages
    private val _installedPackages = MutableStateFlow<List<AptPackageInfo>>(emptyList())
    val installedPackages: StateFlow<List<AptPackageInfo>> = _installedPackages.asStateFlow()

    private val _searchPackages = MutableStateFlow<List<AptPackageInfo>>(emptyList())
    val searchPackages: StateFlow<List<AptPackageInfo>> = _searchPackages.asStateFlow()

    private val _aptBusy = MutableStateFlow(false)
    val aptBusy: StateFlow<Boolean> = _aptBusy.asStateFlow()

    /**
     * Holds only the output of the latest apt operation, because runAptOperation resets it and
     * keeps at most 200 lines.
     */
    private val _aptLogs = MutableStateFlow<List<String>>(emptyList())
    val aptLogs: StateFlow<List<String>> = _aptLogs.asStateFlow()

    /**
     * First is the package name, second is the details text; null hides the details view.
     */
    private val _packageDetails = MutableStateFlow<Pair<String, String>?>(null)
    val packageDetails: StateFlow<Pair<String, String>?> = _packageDetails.asStateFlow()

    // Processes
    private val _processes = MutableStateFlow<List<LinuxProcessInfo>>(emptyList())
    val processes: StateFlow<List<LinuxProcessInfo>> = _processes.asStateFlow()

    // Backups
    private val _backups = MutableStateFlow<List<File>>(emptyList())
    val backups: StateFlow<List<File>> = _backups.asStateFlow()

    // Runtime logs
    private val _runtimeLogs = MutableStateFlow<List<String>>(emptyList())
    val runtimeLogs: StateFlow<List<String>> = _runtimeLogs.asStateFlow()

    // Toast / banners
    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    // Service connection
    private var boundService: LinuxEnvironmentService? = null
    /**
     * Tracks whether unbindService is needed in onCleared; it is cleared again when the service
     * disconnects.
     */
    private var serviceBound = false

    /**
     * Connects the service's flows to this ViewModel and, when a rootfs exists, starts the
     * environment as soon as the binding is up.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is assumed to be the service's in-process LocalBinder, which works only
            // because the service runs in the same process.
            val svc = (service as LinuxEnvironmentService.LocalBinder).getService()
            boundService = svc
            serviceBound = true

            // Observe service state
            viewModelScope.launch {
                // Each collector copies one service flow into the local flow of the same meaning;
                // they run in viewModelScope, so they stop when the ViewModel is cleared.
                svc.environmentRunning.collect { running ->
                    _environmentRunning.value = running
                }
            }
            viewModelScope.launch {
                svc.sshRunning.collect { running ->
                    _sshRunning.value = running
                }
            }
            viewModelScope.launch {
                svc.sessions.collect { svcSessions ->
                    _sessions.value = svcSessions
                }
            }
            viewModelScope.launch {
                svc.activeSessionId.collect { activeId ->
                    _activeSessionId.value = activeId
                }
            }

            // Launch SSH server alongside main Linux environment session on startup/rootfs setup if available
            if (app.rootfsManager.isRootfsInstalled()) {
                // Starts the service as a foreground service before starting the environment, so
                // it keeps running beyond the binding's lifetime.
                ensureServiceStarted()
                svc.startEnvironment(
                    acquireWakeLock = settings.value.acquireWakeLock,
                    sshConfig = buildCurrentLaunchConfig()
                )
            }
        }

        // Called when the service process dies unexpectedly, not on a normal unbind; afterwards
        // boundService calls do nothing until a reconnect.
        override fun onServiceDisconnected(name: ComponentName?) {
            boundService = null
            serviceBound = false
        }
    }

    /**
     * Binding is asynchronous, so the session-related flows stay at their defaults after init. The
     * directory and backup refreshes run only when a rootfs is present, so guest paths are never
     * listed before setup.
     */
    init {
        bindEnvironmentService()
        refreshEnvironmentStatus()
        refreshDeviceIps()
        if (app.rootfsManager.isRootfsInstalled()) {
            refreshDirectory("/root")
            refreshBackups()
        } else {
            logRuntime("Debian ARM64 rootfs not initialized yet. Ready for first-time setup.")
        }
    }

    private fun bindEnvironmentService() {
        val intent = Intent(app, LinuxEnvironmentService::class.java)
        app.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Each tab loads only its own data. Files always reloads the current directory. Packages loads
     * the installed list only the first time, when it is still empty. Environment reloads backups,
     * and reloads processes only while the environment runs.
     */
    fun selectTab(tab: NavTab) {
        _selectedTab.value = tab
        if (tab == NavTab.FILES && app.rootfsManager.isRootfsInstalled()) {
            refreshDirectory(_currentGuestPath.value)
        } else if (tab == NavTab.PACKAGES && app.rootfsManager.isRootfsInstalled() && _installedPackages.value.isEmpty()) {
            refreshInstalledPackages()
        } else if (tab == NavTab.ENVIRONMENT) {
            refreshBackups()
            if (_environmentRunning.value) {
                refreshProcesses()
            }
        }
    }

    fun clearBanner() {
        _statusBanner.value = null
    }

    // ==========================================================
    // ENVIRONMENT & MIRRORS
    // ==========================================================

    fun refreshEnvironmentStatus() {
        // Reads settings when the coroutine runs, not when the method is called, so the shell and
        // mirror reflect the latest snapshot at that moment.
        viewModelScope.launch {
            val s = settings.value
            _envStatus.value = app.rootfsManager.getEnvironmentStatus(
                s.defaultShell, s.mirror
            )
        }
    }

    fun refreshDeviceIps() {
        // Any exception while enumerating interfaces gives an empty list instead of a crash. For
        // example, an up wlan interface with a non-loopback IPv4 address and an IPv6 address gives
        // only the IPv4 string.
        val ips = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { iface -> Collections.list(iface.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .filter { !it.isLoopbackAddress }
                .mapNotNull { it.hostAddress }
        }.getOrDefault(emptyList())
        _deviceIpAddresses.value = ips
    }

    fun startSshServer() {
        // Returns quietly without a rootfs, so there is no banner here; startEnvironment receives
        // the launch config through its sshConfig parameter.
        if (!app.rootfsManager.isRootfsInstalled()) return
        ensureServiceStarted()
        boundService?.startEnvironment(
            acquireWakeLock = settings.value.acquireWakeLock,
            sshConfig = buildCurrentLaunchConfig()
        )
        refreshDeviceIps()
    }

    fun stopSshServer() {
        // Does nothing while the service is unbound; sshRunning changes only when the service
        // publishes a new value.
        boundService?.stopSshDaemon()
    }

    fun initializeLinuxEnvironment(
        mirror: DebianMirror = settings.value.mirror,
        installFullDevSuite: Boolean = true,
        resumeIfPossible: Boolean = true
    ) {
        // The chosen mirror is saved to settings before initialization runs, so it stays selected
        // even when initialization fails.
        viewModelScope.launch {
            app.settingsRepository.update { it.copy(mirror = mirror) }
            logRuntime("Starting Debian ARM64 initialization (mirror=${mirror.name}, fullSuite=$installFullDevSuite)")
            val result = app.rootfsManager.initializeEnvironment(
                mirror = mirror,
                installFullDevSuite = installFullDevSuite,
                resumeIfPossible = resumeIfPossible
            )
            // On success the status, IPs and home listing are reloaded, and the environment is
            // started through startSshServer.
            result.onSuccess {
                logRuntime("Debian ARM64 rootfs initialization complete (SSH ready on port 2222, user root / password root).")
                _statusBanner.value = "Debian ready! SSH: ssh -p 2222 root@<ip> (password: root)"
                refreshEnvironmentStatus()
                refreshDeviceIps()
                refreshDirectory("/root")
                startSshServer()
            }
            result.onFailure {
                logRuntime("Initialization failed: ${it.message}")
                _statusBanner.value = "Initialization failed: ${it.message}"
            }
        }
    }

    /**
     * Runs in a coroutine, but every step is synchronous or fire-and-forget; the tab switch
     * happens whether or not a session was created.
     */
    fun startLinuxAndOpenTerminal() {
        viewModelScope.launch {
            if (!app.rootfsManager.isRootfsInstalled()) {
                _statusBanner.value = "Please initialize the Debian rootfs first."
                return@launch
            }
            ensureServiceStarted()
            // With no sessions, createTerminalSession both starts the service and opens a PTY.
            // With existing sessions, only startEnvironment is asked to run again, and no new
            // session is opened.
            if (_sessions.value.isEmpty()) {
                createTerminalSession()
            } else {
                boundService?.startEnvironment(
                    acquireWakeLock = settings.value.acquireWakeLock,
                    sshConfig = buildCurrentLaunchConfig()
                )
            }
            _selectedTab.value = NavTab.TERMINAL
        }
    }

    /**
     * The log line and banner are set even when boundService is null and nothing was stopped.
     * restoreBackup and deleteLinuxEnvironment call this before touching the rootfs.
     */
    fun stopLinuxEnvironment() {
        boundService?.stopEnvironment()
        logRuntime("Stopped Linux environment and closed active PTY sessions.")
        _statusBanner.value = "Linux environment stopped."
    }

    /**
     * Takes a snapshot of settings at call time, so later settings changes affect only configs
     * built afterwards. Bind mounts are converted from their stored form, and the custom env map
     * is passed as is.
     */
    fun buildCurrentLaunchConfig(workingDir: String = "/root"): ProotLaunchConfig {
        val s = settings.value
        return ProotLaunchConfig(
            rootfsDir = app.rootfsManager.getRootfsDir(),
            sharedDir = app.rootfsManager.getSharedDir(),
            prootTmpDir = app.rootfsManager.getProotTmpDir(),
            workingDir = workingDir,
            shell = s.defaultShell,
            extraBindMounts = s.extraBindMounts.map { it.toBindMount() },
            extraEnv = s.customEnvVars,
            disableSeccomp = s.disableSeccomp
        )
    }

    // ==========================================================
    // TERMINAL SESSIONS (PTY)
    // ==========================================================

    private fun ensureServiceStarted() {
        // The intent carries the start action, so the service can tell this start command apart
        // from a plain bind.
        val intent = Intent(app, LinuxEnvironmentService::class.java).apply {
            action = LinuxEnvironmentService.ACTION_START_ENV
        }
        // Android requires a service started this way to call startForeground shortly after, or
        // the system stops the app; calling this repeatedly only delivers more start commands to
        // the same service.
        app.startForegroundService(intent)
    }

    /**
     * Defaults give a 24-row by 80-column PTY until the terminal view resizes it. The new session
     * is not added to the list here; it arrives through the service's sessions flow.
     */
    fun createTerminalSession(rows: Int = 24, cols: Int = 80, commandOverride: List<String>? = null) {
        ensureServiceStarted()
        val svc = boundService
        // If binding has not finished yet, the service is still started but no session is created,
        // and the user must retry.
        if (svc == null) {
            _statusBanner.value = "Service binding in progress, please retry."
            return
        }
        val result = svc.createTerminalSession(
            config = buildCurrentLaunchConfig(),
            rows = rows,
            cols = cols,
            commandOverride = commandOverride,
            acquireWakeLock = settings.value.acquireWakeLock
        )
        // The title and pid are only logged; adding the session and selecting it are left to the
        // service's own flows.
        result.onSuccess { session ->
            logRuntime("Started PTY session ${session.initialTitle} (pid=${session.getPid()})")
        }
        result.onFailure {
            logRuntime("Failed to start PTY session: ${it.message}")
            _statusBanner.value = "Failed to start terminal: ${it.message}"
        }
    }

    fun selectSession(sessionId: String) {
        boundService?.selectSession(sessionId)
    }

    fun closeSession(sessionId: String) {
        boundService?.closeSession(sessionId)
    }

    // ==========================================================
    // FILE MANAGER
    // ==========================================================

    fun refreshDirectory(guestPath: String = _currentGuestPath.value) {
        // The current path changes only when listing succeeds, so a failed navigation keeps both
        // the old path and the old entries visible.
        viewModelScope.launch {
            // The path is normalized first, so the stored current path is always in the file
            // manager's normalized form.
            val normalized = app.linuxFileManager.normalizeGuestPath(guestPath)
            app.linuxFileManager.listDirectory(normalized)
                .onSuccess { entries ->
                    _currentGuestPath.value = normalized
                    _fileEntries.value = entries
                }
                .onFailure { _statusBanner.value = "File error: ${it.message}" }
        }
    }

    /**
     * Walks up by cutting at the last slash. For example, /root/projects becomes /root, and /root
     * becomes an empty string that ifEmpty turns into /.
     */
    fun navigateUpDirectory() {
        val current = _currentGuestPath.value
        if (current == "/") return
        val parent = current.substringBeforeLast('/').ifEmpty { "/" }
        refreshDirectory(parent)
    }

    fun createNewDirectory(name: String) {
        viewModelScope.launch {
            app.linuxFileManager.createDirectory(_currentGuestPath.value, name)
                .onSuccess { refreshDirectory() }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    fun createNewFile(name: String) {
        viewModelScope.launch {
            app.linuxFileManager.createFile(_currentGuestPath.value, name)
                .onSuccess { refreshDirectory() }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    fun deleteFileEntry(guestPath: String) {
        viewModelScope.launch {
            app.linuxFileManager.deleteEntry(guestPath)
                .onSuccess { refreshDirectory() }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    /**
     * Only records the path and mode; no file is touched until pasteClipboardHere runs.
     */
    fun copyOrCutFile(guestPath: String, isCut: Boolean) {
        _clipboardFile.value = guestPath to isCut
        _statusBanner.value = if (isCut) "Marked for move: $guestPath" else "Copied: $guestPath"
    }

    fun pasteClipboardHere() {
        // With nothing on the clipboard, the method returns without launching a coroutine.
        val clip = _clipboardFile.value ?: return
        viewModelScope.launch {
            val dest = _currentGuestPath.value
            // clip.second is the cut flag, and the destination is the directory being shown when
            // the paste coroutine runs.
            if (clip.second) {
                // Cut: move the entry into the current directory
                app.linuxFileManager.moveEntry(clip.first, dest)
                    .onFailure { _statusBanner.value = it.message }
            } else {
                // Copy: duplicate the entry, a directory with all it holds
                app.linuxFileManager.copyEntry(clip.first, dest)
                    .onFailure { _statusBanner.value = it.message }
            }
            // The clipboard is cleared and the listing reloaded whether the move or copy succeeded
            // or failed.
            _clipboardFile.value = null
            refreshDirectory()
        }
    }

    fun inspectElfBinary(entry: LinuxFileEntry) {
        viewModelScope.launch {
            // Splits the custom LD_LIBRARY_PATH on colons and drops blank parts. For example,
            // /usr/lib::/opt/lib gives two entries, and an unset variable gives an empty list.
            val currentLd = settings.value.customEnvVars["LD_LIBRARY_PATH"]?.split(':')?.filter { it.isNotBlank() } ?: emptyList()
            val hostBinary = File(entry.hostPath)
            // The binary is read from its host path, and the rootfs directory is passed so library
            // lookups can resolve inside the guest tree.
            val result = ElfInspector.inspect(hostBinary, app.rootfsManager.getRootfsDir(), currentLd)
            _inspectedElf.value = result
        }
    }

    fun dismissElfInspection() {
        _inspectedElf.value = null
    }

    fun previewFile(entry: LinuxFileEntry) {
        viewModelScope.launch {
            app.linuxFileManager.readFilePreview(entry.guestPath)
                .onSuccess { content ->
                    _previewedFile.value = entry.guestPath to content
                }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    fun dismissFilePreview() {
        _previewedFile.value = null
    }

    fun importDocumentToShared(uri: Uri) {
        viewModelScope.launch {
            app.safStorageBridge.importDocumentToShared(uri)
                .onSuccess { file ->
                    logRuntime("Imported SAF file to /storage/shared/${file.name}")
                    _statusBanner.value = "Imported to /storage/shared/${file.name}"
                    // The listing is reloaded only when the user is looking at the shared
                    // directory or below it, where the imported file appears.
                    if (_currentGuestPath.value.startsWith("/storage/shared")) {
                        refreshDirectory()
                    }
                }
                .onFailure { _statusBanner.value = "Import failed: ${it.message}" }
        }
    }

    /**
     * Reads the file through its host path and writes it to a document URI chosen through the
     * Storage Access Framework.
     */
    fun exportFileToUri(entry: LinuxFileEntry, targetUri: Uri) {
        viewModelScope.launch {
            app.safStorageBridge.exportFileToDocumentUri(File(entry.hostPath), targetUri)
                .onSuccess { _statusBanner.value = "Exported ${entry.name} to Android storage" }
                .onFailure { _statusBanner.value = "Export failed: ${it.message}" }
        }
    }

    // ==========================================================
    // PACKAGE MANAGER (APT)
    // ==========================================================

    fun refreshInstalledPackages() {
        // The busy flag is raised and lowered here without checking it first, unlike
        // runAptOperation.
        viewModelScope.launch {
            _aptBusy.value = true
            app.aptPackageManager.listInstalledPackages(buildCurrentLaunchConfig())
                .onSuccess { _installedPackages.value = it }
                .onFailure { _statusBanner.value = "Failed to list packages: ${it.message}" }
            _aptBusy.value = false
        }
    }

    fun searchAptPackages(query: String) {
        viewModelScope.launch {
            _aptBusy.value = true
            // Installed names are taken from the last loaded list, so search results can mark
            // installed packages only after refreshInstalledPackages has run.
            val installedNames = _installedPackages.value.map { it.name }.toSet()
            app.aptPackageManager.searchPackages(buildCurrentLaunchConfig(), query, installedNames)
                .onSuccess { _searchPackages.value = it }
                .onFailure { _statusBanner.value = "Search failed: ${it.message}" }
            _aptBusy.value = false
        }
    }

    fun showAptPackageDetails(packageName: String) {
        viewModelScope.launch {
            app.aptPackageManager.showPackageDetails(buildCurrentLaunchConfig(), packageName)
                .onSuccess { _packageDetails.value = packageName to it }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    fun dismissPackageDetails() {
        _packageDetails.value = null
    }

    fun runAptUpdate() {
        // The logger passed in by runAptOperation appends each output line to aptLogs.
        runAptOperation("apt-get update") { logger ->
            app.aptPackageManager.update(buildCurrentLaunchConfig(), logger)
        }
    }

    fun runAptUpgrade() {
        runAptOperation("apt-get upgrade") { logger ->
            app.aptPackageManager.upgrade(buildCurrentLaunchConfig(), logger)
        }
    }

    fun runAptInstall(pkg: String) {
        runAptOperation("apt-get install $pkg") { logger ->
            app.aptPackageManager.install(buildCurrentLaunchConfig(), pkg, logger)
        }
    }

    fun runAptRemove(pkg: String, purge: Boolean = false) {
        runAptOperation("apt-get ${if (purge) "purge" else "remove"} $pkg") { logger ->
            app.aptPackageManager.remove(buildCurrentLaunchConfig(), pkg, purge, logger)
        }
    }

    fun runAptAutoremove() {
        runAptOperation("apt-get autoremove") { logger ->
            app.aptPackageManager.autoremove(buildCurrentLaunchConfig(), logger)
        }
    }

    fun runDpkgInstallDeb(guestDebPath: String) {
        runAptOperation("dpkg -i $guestDebPath") { logger ->
            app.aptPackageManager.installDebFile(buildCurrentLaunchConfig(), guestDebPath, logger)
        }
    }

    /**
     * Opens a terminal session that runs the package's command, installing the package first when
     * it is not installed. The name reaches the shell as an argument, never as script text.
     */
    fun openPackageInLinkLevel(pkg: AptPackageInfo) {
        if (!app.rootfsManager.isRootfsInstalled()) {
            _statusBanner.value = "Please initialize the Debian rootfs first."
            return
        }
        val installed = pkg.isInstalled || _installedPackages.value.any { it.name == pkg.name }
        // With bash -lc or sh -c, the first argument after the script becomes $0 and the next
        // becomes $1. Here "open" fills $0 and the package name fills $1, so the script expands
        // "$1" in quotes as one word.
        val script = if (installed) "exec \"\$1\"" else "apt-get install -y \"\$1\" && exec \"\$1\""
        // The session runs the default shell as a login shell with this script instead of the
        // normal interactive shell.
        createTerminalSession(commandOverride = listOf(settings.value.defaultShell, "-lc", script, "open", pkg.name))
        // The tab switches even if createTerminalSession reported that the service binding is
        // still pending.
        _selectedTab.value = NavTab.TERMINAL
    }

    /**
     * Runs one apt or dpkg action at a time, streams its output into aptLogs, and turns the exit
     * code into a banner. On success it reloads the package list and environment status.
     */
    private fun runAptOperation(
        label: String,
        block: suspend (onLog: (String) -> Unit) -> CommandExecutionResult
    ) {
        // The busy check happens before the coroutine starts, so a second request made while one
        // is running is dropped silently instead of queued.
        if (_aptBusy.value) return
        viewModelScope.launch {
            _aptBusy.value = true
            // Resets the log to a header line naming the command, so output from the previous run
            // is discarded.
            _aptLogs.value = listOf(">>> $label")
            logRuntime("Running $label")
            val result = block { line ->
                _aptLogs.update { (it + line).takeLast(200) }
            }
            // Only exit code 0 counts as success; any other code, negative values included, takes
            // the failure path.
            if (result.exitCode == 0) {
                _statusBanner.value = "$label succeeded"
                refreshInstalledPackages()
                refreshEnvironmentStatus()
            } else {
                _statusBanner.value = "$label failed (exit ${result.exitCode})"
                logRuntime("$label failed (exit ${result.exitCode})")
            }
            _aptBusy.value = false
        }
    }

    // ==========================================================
    // PROCESSES
    // ==========================================================

    fun refreshProcesses() {
        // listProcesses returns a list directly, not a Result, so no failure banner is shown here.
        viewModelScope.launch {
            _processes.value = app.processMonitor.listProcesses(buildCurrentLaunchConfig())
        }
    }

    fun killProcess(pid: Int, force: Boolean) {
        viewModelScope.launch {
            app.processMonitor.killProcess(buildCurrentLaunchConfig(), pid, force)
                .onSuccess {
                    logRuntime("Sent ${if (force) "SIGKILL" else "SIGTERM"} to PID $pid")
                    refreshProcesses()
                }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    // ==========================================================
    // BACKUP, RESET & RESTORE
    // ==========================================================

    fun refreshBackups() {
        viewModelScope.launch {
            _backups.value = app.rootfsManager.listBackups()
        }
    }

    /**
     * The backup name is debian_arm64_ followed by a timestamp in yyyyMMdd_HHmmss form, using
     * Locale.US so the digits stay ASCII in any device locale.
     */
    fun createBackup() {
        viewModelScope.launch {
            val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            _statusBanner.value = "Creating rootfs backup..."
            app.rootfsManager.backupRootfs("debian_arm64_$dateStr")
                .onSuccess { backup ->
                    logRuntime("Backup created: ${backup.name} (${backup.length()} bytes)")
                    _statusBanner.value = "Backup created: ${backup.name}"
                    refreshBackups()
                }
                .onFailure { _statusBanner.value = "Backup failed: ${it.message}" }
        }
    }

    fun restoreBackup(backupFile: File) {
        viewModelScope.launch {
            // The environment and its sessions are stopped before the rootfs files are replaced.
            stopLinuxEnvironment()
            _statusBanner.value = "Restoring rootfs from ${backupFile.name}..."
            app.rootfsManager.restoreRootfs(backupFile)
                .onSuccess {
                    logRuntime("Restored rootfs from ${backupFile.name}")
                    _statusBanner.value = "Restore complete."
                    refreshEnvironmentStatus()
                    refreshDirectory("/root")
                }
                .onFailure { _statusBanner.value = "Restore failed: ${it.message}" }
        }
    }

    /**
     * The freed byte count from the manager is formatted for display and shown as both a log line
     * and a banner.
     */
    fun cleanCache() {
        viewModelScope.launch {
            app.rootfsManager.cleanAptAndTempCache()
                .onSuccess { freed ->
                    val msg = "Cleaned ${RootfsManager.formatBytes(freed)} of APT/temp cache."
                    logRuntime(msg)
                    _statusBanner.value = msg
                    refreshEnvironmentStatus()
                }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    fun deleteLinuxEnvironment() {
        viewModelScope.launch {
            stopLinuxEnvironment()
            app.rootfsManager.deleteRootfs()
                .onSuccess {
                    logRuntime("Deleted Debian rootfs.")
                    // Cached package and file lists are cleared so the UI shows no entries from
                    // the deleted rootfs.
                    _installedPackages.value = emptyList()
                    _fileEntries.value = emptyList()
                    refreshEnvironmentStatus()
                    _statusBanner.value = "Linux environment deleted."
                }
                .onFailure { _statusBanner.value = it.message }
        }
    }

    // ==========================================================
    // SETTINGS UPDATERS
    // ==========================================================

    fun setMirror(mirror: DebianMirror) {
        app.settingsRepository.update { it.copy(mirror = mirror) }
        // The preference is always saved, but the guest's apt sources are switched only when a
        // rootfs exists to hold them.
        if (app.rootfsManager.isRootfsInstalled()) {
            app.aptPackageManager.switchMirror(mirror)
            _statusBanner.value = "Switched APT mirror to ${mirror.displayName}"
        }
        refreshEnvironmentStatus()
    }

    fun setDefaultShell(shell: String) {
        app.settingsRepository.update { it.copy(defaultShell = shell) }
        refreshEnvironmentStatus()
    }

    fun setFontSize(sp: Float) {
        // Clamps the size to 9 to 24 sp; for example, 30 becomes 24 and 5 becomes 9.
        app.settingsRepository.update { it.copy(terminalFontSizeSp = sp.coerceIn(9f, 24f)) }
    }

    fun setDarkTheme(dark: Boolean) {
        app.settingsRepository.update { it.copy(darkTheme = dark) }
    }

    fun setWakeLockEnabled(enabled: Boolean) {
        app.settingsRepository.update { it.copy(acquireWakeLock = enabled) }
    }

    fun setDisableSeccomp(disabled: Boolean) {
        app.settingsRepository.update { it.copy(disableSeccomp = disabled) }
    }

    fun addEnvVar(key: String, value: String) {
        val cleanKey = key.trim()
        // Rejects blank keys and keys containing '=', since such a key would break a NAME=value
        // environment entry; the value is stored untrimmed.
        if (cleanKey.isNotEmpty() && !cleanKey.contains('=')) {
            // Adding to a Map replaces any existing value, so reusing a key overwrites it instead
            // of adding a duplicate.
            app.settingsRepository.update { it.copy(customEnvVars = it.customEnvVars + (cleanKey to value)) }
        }
    }

    fun removeEnvVar(key: String) {
        app.settingsRepository.update { it.copy(customEnvVars = it.customEnvVars - key) }
    }

    fun addExtraBindMount(hostPath: String, guestPath: String) {
        // Both paths must be non-blank, and they are stored trimmed; the same pair can be added
        // more than once because the list is appended without checks.
        if (hostPath.isNotBlank() && guestPath.isNotBlank()) {
            app.settingsRepository.update {
                it.copy(
                    extraBindMounts = it.extraBindMounts + SerializableBindMount(
                        hostPath.trim(), guestPath.trim()
                    )
                )
            }
        }
    }

    fun removeExtraBindMount(index: Int) {
        app.settingsRepository.update {
            // Removes by position; an index outside the list matches no element and leaves the
            // list unchanged.
            it.copy(extraBindMounts = it.extraBindMounts.filterIndexed { i, _ -> i != index })
        }
    }

    private fun logRuntime(msg: String) {
        val timeString = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Each entry gets an HH:mm:ss prefix, and only the newest 120 are kept, so the 121st
        // message drops the oldest.
        _runtimeLogs.value = (_runtimeLogs.value + "[${timeString}] $msg").takeLast(120)
    }

    override fun onCleared() {
        if (serviceBound) {
            // unbindService throws when the connection is not registered, so the call is wrapped
            // in runCatching to keep clearing from crashing.
            runCatching { app.unbindService(serviceConnection) }
            serviceBound = false
        }
        super.onCleared()
    }
}
