/*
 * Builds PRoot command lines and environments from a ProotLaunchConfig, then starts guest commands
 * in one of three ways: as a PTY session through NativePty, as a daemon Process with stderr merged
 * into stdout, or as a suspending run that collects output. Each launcher calls
 * verifyNativeBinaries, then buildArgs, which creates the needed host and rootfs directories, then
 * buildEnvironment. Both binaries are read from the app's native library directory.
 */
package dev.galdefen.core.linux.proot

import android.content.Context
import dev.galdefen.core.linux.pty.NativePty
import dev.galdefen.core.linux.pty.PtyProcess
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProotCommandBuilder(private val context: Context) {

    /**
     * Recomputed on every access from the installed app's native library directory, where the
     * PRoot binaries are packaged as .so files.
     */
    val nativeLibDir: File
        get() = File(context.applicationInfo.nativeLibraryDir)

    val prootExecutable: File
        get() = File(nativeLibDir, "libproot.so")

    val prootLoaderExecutable: File
        get() = File(nativeLibDir, "libproot_loader.so")

    /**
     * The main binary is checked first, so when both files are absent the failure names only the
     * PRoot binary.
     */
    fun verifyNativeBinaries(): Result<Unit> {
        if (!prootExecutable.exists()) {
            return Result.failure(IllegalStateException("Missing PRoot binary at ${prootExecutable.absolutePath}"))
        }
        if (!prootLoaderExecutable.exists()) {
            return Result.failure(IllegalStateException("Missing PRoot loader at ${prootLoaderExecutable.absolutePath}"))
        }
        return Result.success(Unit)
    }

    /**
     * The directories are created first so that the shared host directory and the rootfs targets
     * of the -b options below exist; mkdirs results are ignored. The list runs: executable, flags,
     * -r rootfs, binds, -w workingDir, then guestCommand unchanged. -0 is added only when
     * needsRoot is true.
     */
    fun buildArgs(config: ProotLaunchConfig, guestCommand: List<String>, needsRoot: Boolean = true): List<String> {
        config.sharedDir.mkdirs()
        config.prootTmpDir.mkdirs()
        File(config.rootfsDir, "storage/shared").mkdirs()
        File(config.rootfsDir, "tmp").mkdirs()
        File(config.rootfsDir, "dev").mkdirs()
        File(config.rootfsDir, "proc").mkdirs()
        File(config.rootfsDir, "sys").mkdirs()

        val args = ArrayList<String>()
        args.add(prootExecutable.absolutePath)

        args.add("--kill-on-exit")
        args.add("--link2symlink")
        if (needsRoot) args.add("-0")

        args.add("-r")
        args.add(config.rootfsDir.absolutePath)

        args.add("-b")
        args.add("/dev")
        args.add("-b")
        args.add("/proc")
        args.add("-b")
        args.add("/sys")
        args.add("-b")
        // Binds host /dev/urandom over the guest's /dev/random.
        args.add("/dev/urandom:/dev/random")

        args.add("-b")
        args.add("${config.sharedDir.absolutePath}:/storage/shared")

        for (mount in config.extraBindMounts) {
            // Entries with a blank side, or whose host path does not exist at build time, are
            // skipped silently. For example, ("/sdcard/x", "/mnt/x") adds "-b" and
            // "/sdcard/x:/mnt/x" only if /sdcard/x exists.
            if (mount.hostPath.isBlank() || mount.guestPath.isBlank()) continue
            val hostFile = File(mount.hostPath)
            if (hostFile.exists()) {
                args.add("-b")
                args.add("${hostFile.absolutePath}:${mount.guestPath}")
            }
        }

        args.add("-w")
        args.add(config.workingDir)
        args.addAll(guestCommand)
        return args
    }

    /**
     * The linked map keeps insertion order, and extraEnv is applied last, so it can override any
     * default here, including PROOT_LOADER or PATH.
     */
    fun buildEnvironment(config: ProotLaunchConfig, nonInteractive: Boolean = false): Map<String, String> {
        val env = linkedMapOf<String, String>()
        env["PROOT_LOADER"] = prootLoaderExecutable.absolutePath
        env["PROOT_TMP_DIR"] = config.prootTmpDir.absolutePath
        if (config.disableSeccomp) {
            env["PROOT_NO_SECCOMP"] = "1"
        }

        env["HOME"] = "/root"
        env["USER"] = "root"
        env["LOGNAME"] = "root"
        env["SHELL"] = config.shell
        env["TERM"] = "xterm-256color"
        env["COLORTERM"] = "truecolor"
        env["LANG"] = "C.UTF-8"
        env["LC_ALL"] = "C.UTF-8"

        env["PATH"] = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
        env["TMPDIR"] = "/tmp"

        if (nonInteractive) {
            env["DEBIAN_FRONTEND"] = "noninteractive"
        }

        env.putAll(config.extraEnv)
        return env
    }

    /**
     * Spawn a PRoot process with PTY for interactive terminal sessions.
     */
    fun spawnPtySession(
        config: ProotLaunchConfig,
        guestCommand: List<String>,
        rows: Int,
        cols: Int
    ): PtyProcess {
        verifyNativeBinaries().getOrThrow()

        val args = buildArgs(config, guestCommand)
        val envMap = buildEnvironment(config, nonInteractive = false)
        // Flattens the map into KEY=VALUE strings, in insertion order, for the native call.
        val envArray = envMap.map { "${it.key}=${it.value}" }.toTypedArray()

        // The executable path is passed separately even though it is also args[0]. Only the first
        // two elements of the returned array are used, and both go to PtyProcess.
        val fds = NativePty.createPtySession(
            prootExecutable.absolutePath,
            args.toTypedArray(),
            envArray,
            config.rootfsDir.absolutePath,
            rows,
            cols
        )

        return PtyProcess(fds[0], fds[1])
    }

    /**
     * Start a PRoot daemon process WITHOUT PTY.
     */
    @Throws(IOException::class)
    fun startDaemonProcess(
        config: ProotLaunchConfig,
        guestCommand: List<String>
    ): Process {
        // A missing binary surfaces as the IllegalStateException from verifyNativeBinaries;
        // pb.start can throw IOException.
        verifyNativeBinaries().getOrThrow()

        val args = buildArgs(config, guestCommand)
        val envMap = buildEnvironment(config, nonInteractive = true)

        val pb = ProcessBuilder(args)
        // The host working directory is the rootfs; the guest working directory comes from -w
        // instead.
        pb.directory(config.rootfsDir)
        val javaProcessEnv = pb.environment()
        // Clearing the environment drops everything inherited from the app process, so the child
        // sees only the map from buildEnvironment.
        javaProcessEnv.clear()
        javaProcessEnv.putAll(envMap)
        // Because stderr shares stdout, the caller must drain getInputStream alone to keep the
        // child from blocking on a full pipe.
        pb.redirectErrorStream(true) // redirect to stdout

        return pb.start()
    }

    /**
     * Runs on Dispatchers.IO and returns only after the process exits and both readers finish.
     * onLine gets lines from two reader threads, so it may be called concurrently. With
     * mergeStderr true, every line lands in stdout and stderr stays empty.
     */
    suspend fun execStreaming(
        config: ProotLaunchConfig,
        args: List<String>,
        nonInteractive: Boolean = true,
        needsRoot: Boolean = true,
        mergeStderr: Boolean = false,
        onLine: ((String) -> Unit)? = null
    ): CommandExecutionResult = withContext(Dispatchers.IO) {
        verifyNativeBinaries().getOrThrow()

        val prootArgs = buildArgs(config, args, needsRoot)
        val envMap = buildEnvironment(config, nonInteractive)

        val pb = ProcessBuilder(prootArgs)
        pb.directory(config.rootfsDir)
        val javaProcessEnv = pb.environment()
        javaProcessEnv.clear()
        javaProcessEnv.putAll(envMap)
        pb.redirectErrorStream(mergeStderr)

        val javaProcess = pb.start()
        val stdoutBuf = StringBuilder()
        val stderrBuf = StringBuilder()

        // Each stream is drained on its own thread so a full pipe on one cannot stall the child
        // while the other is read. Each line gets '\n' appended, so output "a\nb" becomes
        // "a\nb\n".
        val outThread = Thread {
            javaProcess.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    stdoutBuf.append(line).append('\n')
                    onLine?.invoke(line)
                }
            }
        }
        val errThread = Thread {
            javaProcess.errorStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    stderrBuf.append(line).append('\n')
                    onLine?.invoke(line)
                }
            }
        }
        outThread.start()
        errThread.start()

        val exitCode = javaProcess.waitFor()
        // The joins ensure each buffer, written by only its own thread, is complete and visible
        // before it is read below.
        outThread.join()
        errThread.join()

        // A non-zero exit code is returned in the result, not thrown.
        CommandExecutionResult(
            exitCode = exitCode,
            stdout = stdoutBuf.toString(),
            stderr = stderrBuf.toString()
        )
    }
}
