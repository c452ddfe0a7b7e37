/*
 * Runs Debian apt and dpkg commands inside a proot guest, each through
 * ProotCommandBuilder.execStreaming with needsRoot set. The query methods (list, search, show)
 * switch to Dispatchers.IO and return a Result, parsing stdout into AptPackageInfo or returning it
 * as raw text. The changing methods return the CommandExecutionResult directly and stream each
 * output line to onLog. Caller-supplied package names pass through sanitizePackageArg, and an
 * invalid name yields a failure without launching any command. searchPackages marks matches using
 * a set of installed names, such as the names from listInstalledPackages.
 */
package dev.galdefen.core.linux.apt

import dev.galdefen.core.linux.proot.CommandExecutionResult
import dev.galdefen.core.linux.proot.ProotCommandBuilder
import dev.galdefen.core.linux.proot.ProotLaunchConfig
import dev.galdefen.core.linux.rootfs.DebianMirror
import dev.galdefen.core.linux.rootfs.RootfsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AptPackageManager(
    private val prootBuilder: ProotCommandBuilder,
    private val rootfsManager: RootfsManager,
) {
    suspend fun listInstalledPackages(config: ProotLaunchConfig): Result<List<AptPackageInfo>> = withContext(Dispatchers.IO) {
        runCatching {
            // The format string makes dpkg-query print one tab-separated line per package: name,
            // version, installed size, status abbreviation and summary.
            val result = prootBuilder.execStreaming(
                config = config,
                args = listOf("/usr/bin/dpkg-query", "-W", "-f=\${Package}\t\${Version}\t\${Installed-Size}\t\${db:Status-Abbrev}\t\${binary:Summary}\n"),
                needsRoot = true,
            )
            // A nonzero exit only counts as failure when stdout is blank, so partial output from a
            // failing run is still parsed.
            if (result.exitCode != 0 && result.stdout.isBlank()) {
                throw IllegalStateException(result.stderr.ifBlank { "dpkg-query failed (${result.exitCode})" })
            }
            result.stdout.lineSequence()
                .filter { it.isNotBlank() }
                .mapNotNull { line ->
                    val parts = line.split("\t")
                    // The summary at index 4 is optional, but lines with fewer than four fields
                    // are skipped.
                    if (parts.size < 4) return@mapNotNull null
                    val status = parts[3].trim()
                    // In dpkg status abbreviations, "ii" means wanted and installed. For example,
                    // "rc" (removed, config files left) is dropped, so only fully installed
                    // packages are listed.
                    if (!status.startsWith("ii")) return@mapNotNull null
                    // A size that does not parse as a number becomes 0 rather than failing the
                    // whole listing.
                    AptPackageInfo(
                        name = parts[0].trim(),
                        version = parts[1].trim(),
                        installedSizeKb = parts[2].trim().toLongOrNull() ?: 0L,
                        isInstalled = true,
                        summary = parts.getOrNull(4)?.trim().orEmpty(),
                    )
                }
                .sortedBy { it.name }
                .toList()
        }
    }

    suspend fun searchPackages(
        config: ProotLaunchConfig,
        query: String,
        installedNames: Set<String> = emptySet(),
    ): Result<List<AptPackageInfo>> = withContext(Dispatchers.IO) {
        // Characters outside the package-name set are stripped rather than rejected, so "lib ssl!"
        // searches for "libssl". A query left empty returns an empty success without running
        // apt-cache.
        val term = query.trim().replace(Regex("[^a-zA-Z0-9.+_:-]"), "")
        if (term.isEmpty()) return@withContext Result.success(emptyList())
        runCatching {
            val result = prootBuilder.execStreaming(
                config = config,
                args = listOf("/usr/bin/apt-cache", "search", term),
                needsRoot = true,
            )
            if (result.exitCode != 0) {
                throw IllegalStateException(result.stderr.ifBlank { "apt-cache search failed" })
            }
            // apt-cache search prints "name - description". The split is at the first " - ", so a
            // description that contains " - " stays whole, and at most 150 matches are kept.
            result.stdout.lineSequence()
                .filter { it.contains(" - ") }
                .take(150)
                .map { line ->
                    val split = line.indexOf(" - ")
                    val name = line.substring(0, split).trim()
                    val desc = line.substring(split + 3).trim()
                    AptPackageInfo(
                        name = name,
                        isInstalled = installedNames.contains(name),
                        summary = desc,
                    )
                }
                .toList()
        }
    }

    suspend fun showPackageDetails(config: ProotLaunchConfig, packageName: String): Result<String> = withContext(Dispatchers.IO) {
        // This differs from install and remove, which return a fake exit-code-1 result instead of
        // a failure.
        val pkg = sanitizePackageArg(packageName) ?: return@withContext Result.failure(IllegalArgumentException("Invalid package name"))
        val r = prootBuilder.execStreaming(
            config = config,
            args = listOf("/usr/bin/apt-cache", "show", pkg),
            needsRoot = true,
        )
        if (r.exitCode == 0) Result.success(r.stdout) else Result.failure(IllegalStateException(r.stderr.ifBlank { "apt-cache show failed" }))
    }

    suspend fun update(config: ProotLaunchConfig, onLog: (String) -> Unit): CommandExecutionResult =
        prootBuilder.execStreaming(config, listOf("/usr/bin/apt-get", "update"), needsRoot = true, onLine = onLog)

    suspend fun upgrade(config: ProotLaunchConfig, onLog: (String) -> Unit): CommandExecutionResult =
        prootBuilder.execStreaming(config, listOf("/usr/bin/apt-get", "upgrade", "-y"), needsRoot = true, onLine = onLog)

    suspend fun install(config: ProotLaunchConfig, packageName: String, onLog: (String) -> Unit): CommandExecutionResult {
        // The synthetic exit code 1 lets callers treat a bad name like any failed command, and
        // execStreaming is never called.
        val pkg = sanitizePackageArg(packageName) ?: return CommandExecutionResult(
            exitCode = 1,
            stdout = "",
            stderr = "Invalid package name: $packageName",
        )
        return prootBuilder.execStreaming(config, listOf("/usr/bin/apt-get", "install", "-y", pkg), needsRoot = true, onLine = onLog)
    }

    suspend fun remove(
        config: ProotLaunchConfig,
        packageName: String,
        purge: Boolean = false,
        onLog: (String) -> Unit,
    ): CommandExecutionResult {
        val pkg = sanitizePackageArg(packageName) ?: return CommandExecutionResult(
            exitCode = 1,
            stdout = "",
            stderr = "Invalid package name: $packageName",
        )
        val subcmd = if (purge) "purge" else "remove"
        return prootBuilder.execStreaming(config, listOf("/usr/bin/apt-get", subcmd, "-y", pkg), needsRoot = true, onLine = onLog)
    }

    suspend fun autoremove(config: ProotLaunchConfig, onLog: (String) -> Unit): CommandExecutionResult =
        prootBuilder.execStreaming(config, listOf("/usr/bin/apt-get", "autoremove", "-y"), needsRoot = true, onLine = onLog)

    /**
     * Install a local .deb inside the guest, given its path in the guest.
     */
    suspend fun installDebFile(
        config: ProotLaunchConfig,
        guestDebPath: String,
        onLog: (String) -> Unit,
    ): CommandExecutionResult {
        val safePath = guestDebPath.trim()
        // A NUL byte cannot be carried in a process argument, so such paths are refused up front.
        if (safePath.isEmpty() || safePath.contains('\u0000')) {
            return CommandExecutionResult(1, "", "Invalid .deb path")
        }
        // The path reaches bash as positional $1 after "--", so it is never parsed as script text.
        // If dpkg -i fails, apt-get install -f tries to pull in missing dependencies.
        val script =
            """dpkg -i "${'$'}1" || apt-get install -f -y""".trim()
        return prootBuilder.execStreaming(
            config = config,
            args = listOf("/bin/bash", "-c", script, "--", safePath),
            needsRoot = true,
            onLine = onLog,
        )
    }

    fun switchMirror(mirror: DebianMirror) {
        // Only the sources file is rewritten here, so callers need update afterwards before new
        // package lists apply.
        rootfsManager.writeAptSources(mirror)
    }

    /**
     * The regex must match the whole trimmed string, so "vim " becomes "vim" while "vim;ls"
     * returns null.
     */
    private fun sanitizePackageArg(raw: String): String? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        return if (t.matches(Regex("[a-zA-Z0-9.+_:-]+"))) t else null
    }
}
