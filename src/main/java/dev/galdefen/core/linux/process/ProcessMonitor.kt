/*
 * Lists and signals processes for a proot launch configuration. listProcesses runs ps inside the
 * guest through ProotCommandBuilder and parses its output with parsePsOutput. When that yields
 * nothing, it scans the host /proc for processes that look related. killProcess first sends the
 * signal natively through NativePty and only runs /bin/kill in the guest if that returns nonzero.
 * Both suspend functions move their blocking file and process work onto Dispatchers.IO.
 */
package dev.galdefen.core.linux.process

import android.os.Process
import dev.galdefen.core.linux.proot.ProotCommandBuilder
import dev.galdefen.core.linux.proot.ProotLaunchConfig
import dev.galdefen.core.linux.pty.NativePty
import dev.galdefen.core.linux.pty.PosixSignals
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProcessMonitor
    internal constructor(
        private val prootBuilder: ProotCommandBuilder,
    ) {
        // Returns the guest ps listing sorted by PID. It falls back to the /proc scan if the guest
        // command throws, exits nonzero, prints only whitespace or parses to no rows.
        suspend fun listProcesses(config: ProotLaunchConfig): List<LinuxProcessInfo> {
            return withContext(Dispatchers.IO) {
                // The fixed columns pid,ppid,stat,comm,args with no header line are exactly the
                // layout parsePsOutput expects, so changing either side alone breaks parsing.
                val guestPs = listOf("/bin/ps", "-eo", "pid,ppid,stat,comm,args", "--no-headers")
                val guestResult =
                    runCatching {
                        prootBuilder.execStreaming(config, guestPs, mergeStderr = true)
                    }.getOrNull()

                if (guestResult != null && guestResult.exitCode == 0 && guestResult.stdout.isNotBlank()) {
                    val processes = parsePsOutput(guestResult.stdout)
                    if (processes.isNotEmpty()) return@withContext processes
                }

                // Guest ps unavailable or empty: scan the host /proc instead.
                inspectAppProcEntries()
            }
        }

        suspend fun killProcess(
            config: ProotLaunchConfig,
            pid: Int,
            force: Boolean = false,
        ): Result<Unit> {
            return withContext(Dispatchers.IO) {
                // SIGTERM asks the process to exit while SIGKILL cannot be caught; the fallback's
                // -15 and -9 must stay matched to this choice.
                val signal = if (force) PosixSignals.SIGKILL else PosixSignals.SIGTERM
                val nativeResult = NativePty.sendSignal(pid, signal, false)
                // A zero native result means the signal went through, so the guest kill is
                // skipped.
                if (nativeResult == 0) return@withContext Result.success(Unit)

                val signalArg = if (force) "-9" else "-15"
                val command = listOf("/bin/kill", signalArg, pid.toString())
                // An exception from running kill becomes the returned failure instead of
                // propagating.
                val result = runCatching { prootBuilder.execStreaming(config, command) }
                    .getOrElse { return@withContext Result.failure(it) }
                if (result.exitCode == 0) {
                    Result.success(Unit)
                } else {
                    // The message shows the negated native result as errno next to kill's stderr,
                    // so a native result of -3 appears as errno=3.
                    Result.failure(
                        IllegalStateException(
                            "Failed to signal PID $pid (errno=${-nativeResult}): ${result.stderr}",
                        ),
                    )
                }
            }
        }

        private fun inspectAppProcEntries(): List<LinuxProcessInfo> {
            val myPid = Process.myPid()
            // A null listFiles result, as when /proc cannot be listed, yields an empty list.
            return File("/proc").listFiles()?.mapNotNull { procDir ->
                val pid = procDir.name.toIntOrNull() ?: return@mapNotNull null
                // Non-numeric entries such as self are skipped, as is this app's own process.
                if (pid == myPid || !procDir.canRead()) return@mapNotNull null

                val cmdlineFile = File(procDir, "cmdline")
                val statFile = File(procDir, "stat")
                if (!cmdlineFile.exists() || !statFile.exists()) return@mapNotNull null

                val cmdline =
                    runCatching {
                        // cmdline separates arguments with NUL bytes, and replacing them with
                        // spaces turns python3 NUL app.py into python3 app.py. Empty results, as
                        // for kernel threads or failed reads, are dropped below.
                        cmdlineFile.readBytes().toString(Charsets.UTF_8).replace('\u0000', ' ').trim()
                    }.getOrDefault("")
                if (cmdline.isEmpty()) return@mapNotNull null

                val statText = runCatching { statFile.readText() }.getOrDefault("")
                // The comm field in stat sits in parentheses and may contain spaces or ')', so
                // fields are read after the last ')'; for 123 (my proc) S 45 the state is S and
                // the ppid is 45.
                val end = statText.lastIndexOf(')')
                if (end <= 0) return@mapNotNull null
                val after = statText.substring(end + 1).trim().split(Regex("\\s+"))
                val state = after.getOrNull(0) ?: "?"
                val ppid = after.getOrNull(1)?.toIntOrNull() ?: 0
                // Only entries whose command line contains one of these names, or whose parent is
                // this app process, are kept.
                if (!cmdline.contains("proot") &&
                    !cmdline.contains("bash") &&
                    !cmdline.contains("zsh") &&
                    !cmdline.contains("python") &&
                    !cmdline.contains("node") &&
                    ppid != myPid
                ) {
                    return@mapNotNull null
                }

                LinuxProcessInfo(
                    pid = pid,
                    ppid = ppid,
                    state = state,
                    command = cmdline.substringBefore(' ').substringAfterLast('/'),
                    args = cmdline,
                    isHostPid = true,
                )
            }?.sortedBy { it.pid } ?: emptyList()
        }

        companion object {
            /**
             * Parses ps output line by line, and limit 5 keeps the args column whole, so 12 1 Ss
             * bash -bash -l gives pid 12, ppid 1, state Ss, command bash and args -bash -l. Lines
             * with fewer than four fields or a non-numeric PID are dropped. An unparsable PPID
             * becomes 0, and missing args fall back to the command.
             */
            fun parsePsOutput(stdout: String): List<LinuxProcessInfo> =
                stdout
                    .lineSequence()
                    .mapNotNull { rawLine ->
                        val line = rawLine.trim()
                        if (line.isEmpty()) return@mapNotNull null
                        val parts = line.split(Regex("\\s+"), limit = 5)
                        if (parts.size < 4) return@mapNotNull null

                        val pid = parts[0].toIntOrNull() ?: return@mapNotNull null
                        val ppid = parts[1].toIntOrNull() ?: 0
                        val state = parts[2]
                        val command = parts[3]
                        val args = if (parts.size > 4) parts[4] else command
                        // Drops the row for the ps invocation that listProcesses itself runs.
                        if (command == "ps" && args.contains("pid,ppid,stat")) return@mapNotNull null

                        LinuxProcessInfo(
                            pid = pid,
                            ppid = ppid,
                            state = state,
                            command = command,
                            args = args,
                            isHostPid = true,
                        )
                    }
                    .sortedBy { it.pid }
                    .toList()
        }
    }
