/*
 * Runs a PRoot Debian environment as an Android foreground service that owns the terminal
 * sessions, an optional sshd daemon, a partial wake lock and an ongoing notification. In-process
 * clients bind through LocalBinder to get the service object and watch its state through the
 * read-only StateFlows. createTerminalSession goes through startEnvironment, which promotes the
 * service to the foreground, takes the wake lock and starts sshd in serviceScope on the IO
 * dispatcher. Each session or SSH change rebuilds the notification text. stopEnvironment, reached
 * from the notification's stop action or from onDestroy, closes everything and stops the service.
 */
package dev.galdefen.linuxenv.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import dev.galdefen.core.linux.proot.ProotLaunchConfig
import dev.galdefen.core.linux.terminal.TerminalSession
import dev.galdefen.linuxenv.GaldefenApplication
import dev.galdefen.linuxenv.MainActivity

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LinuxEnvironmentService : Service() {
    companion object {
        const val CHANNEL_ID = "galdefen_linux_env"
        const val NOTIFICATION_ID = 1001

        /**
         * The same port goes into the sshd command line and into the notification text.
         */
        const val SSH_PORT = 2222
        const val ACTION_START_ENV = "dev.galdefen.linuxenv.START_ENV"
        const val ACTION_STOP_ALL = "dev.galdefen.linuxenv.STOP_ALL"
    }

    private val binder = LocalBinder()
    /**
     * The list is replaced on every change rather than mutated, so collectors see a new value each
     * time.
     */
    private val _sessions = MutableStateFlow<List<TerminalSession>>(emptyList())
    val sessions: StateFlow<List<TerminalSession>> = _sessions.asStateFlow()

    private val _activeSessionId = MutableStateFlow<String?>(null)
    val activeSessionId: StateFlow<String?> = _activeSessionId.asStateFlow()

    private val _environmentRunning = MutableStateFlow(false)
    val environmentRunning: StateFlow<Boolean> = _environmentRunning.asStateFlow()

    private var wakeLock: PowerManager.WakeLock? = null
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only ever increases, so labels are not reused: after "bash #2" is closed, the next session
     * is "bash #3".
     */
    private var sessionCounter = 0

    private val _sshRunning = MutableStateFlow(false)
    val sshRunning: StateFlow<Boolean> = _sshRunning.asStateFlow()

    private var sshJob: Job? = null
    /**
     * Volatile because the IO coroutine writes it while stopSshDaemon reads and clears it from the
     * caller's thread.
     */
    @Volatile private var sshProcess: Process? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Any other action, including a null intent after a sticky restart, does nothing and returns
     * START_STICKY. STOP_ALL returns START_NOT_STICKY so the system does not recreate the service
     * it just stopped.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_ENV -> startForegroundWithNotification()
            ACTION_STOP_ALL -> {
                stopEnvironment()
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The running flag is set before the notification is built, so later updateNotification calls
     * post. Calling this again is harmless because the wake lock and sshd steps both skip work
     * already done.
     */
    fun startEnvironment(acquireWakeLock: Boolean, sshConfig: ProotLaunchConfig? = null) {
        _environmentRunning.value = true
        startForegroundWithNotification()
        if (acquireWakeLock) {
            acquirePartialWakeLock()
        }
        if (sshConfig != null) {
            startSshDaemon(sshConfig)
        }
    }

    /**
     * Launch sshd in the foreground (-D) as a background coroutine. Idempotent:
     * does nothing if already running. Tracks the daemon's state in the SSH status flow.
     */
    fun startSshDaemon(config: ProotLaunchConfig) {
        // The job is checked as well as the process because the job spends time configuring sshd
        // before any process exists.
        if (sshProcess?.isAlive == true || sshJob?.isActive == true) return
        val app = application as GaldefenApplication

        // Without a rootfs it returns quietly and sshRunning stays false.
        if (!app.rootfsManager.isRootfsInstalled()) return

        sshJob = serviceScope.launch {
            // On a config or spawn failure the job just ends, so a later call can retry once the
            // job is inactive.
            val cfgResult = app.rootfsManager.ensureSshServerConfigured(true)
            if (cfgResult.isFailure) {
                _sshRunning.value = false
                return@launch
            }
            val process = runCatching {
                app.prootCommandBuilder.startDaemonProcess(
                    config,
                    listOf("/usr/sbin/sshd", "-D", "-e", "-p", SSH_PORT.toString())
                )
            }.getOrNull() ?: return@launch

            sshProcess = process
            // Stored before this check, so a stop at any moment either finds the process to kill or
            // has cancelled this job, and then the daemon that was just started is ended here.
            if (!isActive) {
                runCatching { process.destroyForcibly() }
                if (sshProcess === process) sshProcess = null
                return@launch
            }
            _sshRunning.value = true
            updateNotification()

            // Drain the output so the process doesn't block on a full pipe.
            runCatching {
                BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { reader ->
                    while (reader.readLine() != null) {
                        // Output is discarded.
                    }
                }
            }
            runCatching { process.waitFor() }
            // The identity check keeps a daemon started by a later call from being cleared by this
            // older job.
            if (sshProcess === process) sshProcess = null
            _sshRunning.value = false
            updateNotification()
        }
    }

    fun stopSshDaemon() {
        // The job is cancelled before the process is killed, which is the order the check in
        // startSshDaemon relies on.
        sshJob?.cancel()
        sshJob = null
        runCatching { sshProcess?.destroyForcibly() }
        sshProcess = null
        _sshRunning.value = false
        updateNotification()
    }

    fun stopEnvironment() {
        stopSshDaemon()
        // Iterates over a copy. Close errors are swallowed so one failing session does not stop
        // the rest from closing.
        _sessions.value.toList().forEach { session ->
            runCatching { session.close() }
        }
        _sessions.value = emptyList()
        _activeSessionId.value = null
        _environmentRunning.value = false

        releaseWakeLock()
        // Removes the notification before stopSelf, after the wake lock is released.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun createTerminalSession(
        config: ProotLaunchConfig,
        rows: Int = 24,
        cols: Int = 80,
        commandOverride: List<String>? = null,
        acquireWakeLock: Boolean = true
    ): Result<TerminalSession> {
        // Every failure, including a missing rootfs, comes back as a failed Result instead of
        // being thrown.
        return runCatching {
            val app = application as GaldefenApplication
            if (!app.rootfsManager.isRootfsInstalled()) {
                throw IllegalStateException("Debian rootfs is not initialized yet.")
            }
            // Passing config as the SSH config means each new terminal also makes sure sshd is
            // running. This is a no-op if it already is.
            startEnvironment(acquireWakeLock, config)

            val guestCommand = commandOverride ?: listOf(config.shell, "--login")
            val pty = app.prootCommandBuilder.spawnPtySession(config, guestCommand, rows, cols)

            sessionCounter += 1
            val sessionLabel = "bash #$sessionCounter"

            val session = TerminalSession(
                initialTitle = sessionLabel,
                ptyProcess = pty,
                rows = rows,
                cols = cols
            ) { _, _ ->
                updateNotification()
            }

            // The new session is appended and becomes the active one.
            _sessions.value = _sessions.value + session
            _activeSessionId.value = session.id
            updateNotification()
            session
        }
    }

    /**
     * Unknown ids are ignored, so the active id always names a listed session or stays null.
     */
    fun selectSession(sessionId: String) {
        if (_sessions.value.any { it.id == sessionId }) {
            _activeSessionId.value = sessionId
        }
    }

    fun closeSession(sessionId: String) {
        val found = _sessions.value.firstOrNull { it.id == sessionId } ?: return
        runCatching { found.close() }

        val remaining = _sessions.value.filterNot { it.id == sessionId }
        _sessions.value = remaining
        // Focus moves to the last remaining session. For example, closing the active B in [A, B,
        // C] selects C, and closing the only session leaves null.
        if (_activeSessionId.value == sessionId) {
            _activeSessionId.value = remaining.lastOrNull()?.id
        }
        updateNotification()
    }

    private fun startForegroundWithNotification() {
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    private fun updateNotification() {
        // Nothing is posted once the environment is stopped, so a daemon exiting late cannot bring
        // the notification back.
        if (_environmentRunning.value) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    private fun buildNotification(): Notification = run {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep this PendingIntent and the stop PendingIntent from replacing
        // each other.
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, LinuxEnvironmentService::class.java).apply {
            action = ACTION_STOP_ALL
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Counts only sessions still running, not the list size. Three sessions with one exited
        // shell show "2 active".
        val activeCount = _sessions.value.count { it.isRunning.value }
        val sshSuffix = if (_sshRunning.value) " • SSH :$SSH_PORT" else ""
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentTitle("Galdefen Debian ARM64 Running")
            .setContentText("$activeCount active terminal session(s)$sshSuffix")
            .setOngoing(true)
            .setContentIntent(contentPendingIntent)
            .addAction(android.R.drawable.ic_media_pause, "Stop Linux", stopPendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Created in onCreate so the channel exists before any startForeground call uses
        // CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Linux Environment Background Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps PRoot Debian shell and background servers alive"
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun acquirePartialWakeLock() {
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val newWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Galdefen::LinuxEnvWakeLock"
        )
        // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours. After that the
        // lock lapses even if the environment is still running, and the next start can take a new
        // one.
        newWakeLock.acquire(4 * 60 * 60 * 1000L)
        wakeLock = newWakeLock
    }

    private fun releaseWakeLock() {
        runCatching {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
        // The reference is cleared even if release threw.
        wakeLock = null
    }

    override fun onDestroy() {
        // Teardown runs before the scope is cancelled, so stopSshDaemon can still cancel its job
        // first.
        stopEnvironment()
        serviceScope.cancel()
        super.onDestroy()
    }

    inner class LocalBinder : Binder() {
        /**
         * Hands out the live service instance, which only works for clients in the same process.
         */
        fun getService(): LinuxEnvironmentService = this@LinuxEnvironmentService
    }
}
