/*
 * Builds and maintains a Debian ARM64 guest filesystem in the app's private storage and reports
 * each step through a progress flow. initializeEnvironment runs the pipeline in order: it finds
 * the newest build directory in a listing, fetches the checksum list, downloads the archive with
 * resume support, hashes it and unpacks it. It then writes the guest config files and runs APT and
 * sshd setup inside proot through the injected command builder. logLines and _progress are shared
 * state: appendLog feeds a bounded tail, and updateProgress copies that tail into each snapshot it
 * emits. Backup, restore, status, cleanup and delete all work from the same fixed directory layout
 * returned by the getters.
 */
package dev.galdefen.core.linux.rootfs

import android.content.Context
import android.system.Os
import android.system.OsConstants
import dev.galdefen.core.linux.proot.ProotCommandBuilder
import dev.galdefen.core.linux.proot.ProotLaunchConfig
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.tukaani.xz.XZInputStream

/**
 * RootfsManager handles complete lifecycle of the Debian ARM64 rootfs:
 * - Automatically detects the latest Debian ARM64 (bookworm) image directory.
 * - Streams the remote `rootfs.tar.xz` and resumes interrupted downloads using HTTP range headers.
 * - Downloads the official `SHA256SUMS`, parses it, verifies the `rootfs.tar.xz` hash incrementally.
 * - Extracts the xz-compressed tar archive directly into the app's isolated internal storage using
 *   commons-compress, intelligently recreating symlinks and file permissions.
 * - Configures APT sources and triggers in-sandbox developer package installation.
 * - Supports creating, listing, restoring, and deleting full rootfs tar.gz snapshots.
 */
@OptIn(ExperimentalPathApi::class)
class RootfsManager(
    internal val context: Context,
    private val prootBuilder: ProotCommandBuilder
) {
    /**
     * One client serves the listing, the checksum file and the archive. The read timeout limits
     * the gap between reads, not the whole transfer, so a long but steady archive download does
     * not hit it.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Written only by updateProgress, by the failure branch of initializeEnvironment and by the
     * reset in deleteRootfs. Observers see it through the read-only progress flow below.
     */
    private val _progress = MutableStateFlow(BootstrapProgress())
    val progress: StateFlow<BootstrapProgress> = _progress.asStateFlow()

    /**
     * Bounded tail of log lines. appendLog caps it at 150 entries by dropping the oldest, so the
     * 200 passed here is only an initial capacity.
     */
    private val logLines = ArrayDeque<String>(200)

    /**
     * Every path below is derived from these getters, so moving a directory means changing only
     * the getter. proot-tmp lives under cacheDir, which Android may clear on its own, so callers
     * recreate it with mkdirs before use.
     */
    fun getRootfsDir(): File = File(context.filesDir, "rootfs")
    fun getSharedDir(): File = File(context.filesDir, "shared")
    fun getProotTmpDir(): File = File(context.cacheDir, "proot-tmp")
    fun getDownloadsCacheDir(): File = File(context.filesDir, "rootfs-cache")
    fun getBackupsDir(): File = File(context.filesDir, "backups")

    /**
     * A rootfs counts as installed only when the marker exists as well as bash and dpkg. The
     * marker is written as the very last step of initializeEnvironment, so a run that stops after
     * extraction still reports not installed.
     */
    fun isRootfsInstalled(): Boolean {
        val rootfs = getRootfsDir()
        val binBash = File(rootfs, "bin/bash")
        val usrBinDpkg = File(rootfs, "usr/bin/dpkg")
        val marker = File(rootfs, "etc/galdefen-initialized")
        return binBash.exists() && usrBinDpkg.exists() && marker.exists()
    }

    /**
     * True if either the partial or the finished archive is present. It does not check that the
     * finished file matches any checksum.
     */
    fun hasPartialDownload(): Boolean {
        val cache = getDownloadsCacheDir()
        val part = File(cache, "rootfs.tar.xz.part")
        val complete = File(cache, "rootfs.tar.xz")
        return part.exists() || complete.exists()
    }

    /**
     * Builds the proot configuration used for every guest command in this class, with /root as the
     * working directory and the rootfs, shared and tmp directories from the getters.
     */
    fun defaultLaunchConfig(
        shell: String = "/bin/bash",
        mirror: DebianMirror = DebianMirror.DEBIAN_OFFICIAL,
        extraEnv: Map<String, String> = emptyMap(),
        disableSeccomp: Boolean = false
    ): ProotLaunchConfig {
        return ProotLaunchConfig(
            rootfsDir = getRootfsDir(),
            sharedDir = getSharedDir(),
            prootTmpDir = getProotTmpDir(),
            workingDir = "/root",
            shell = shell,
            extraEnv = extraEnv,
            disableSeccomp = disableSeccomp
        )
    }

    /**
     * Downloads, verifies, extracts and configures a fresh Debian ARM64 userspace,
     * optionally installing developer tools, and sets up the OpenSSH server.
     */
    suspend fun initializeEnvironment(
        mirror: DebianMirror = DebianMirror.DEBIAN_OFFICIAL,
        installFullDevSuite: Boolean = true,
        resumeIfPossible: Boolean = true
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Every phase runs inside this try. Any throwable, including the SecurityException from a
        // hash mismatch and a failing SSH result rethrown by getOrThrow, ends in the catch, which
        // sets the FAILED state and returns Result.failure.
        try {
            // Clearing here makes the FAILED snapshot and later progress messages show only this
            // attempt's lines.
            logLines.clear()
            val cache = getDownloadsCacheDir()
            cache.mkdirs()
            getSharedDir().mkdirs()
            getProotTmpDir().mkdirs()

            // Dropping the cached files forces the download to start again at byte zero. The
            // checksum list is overwritten on every run anyway by downloadTextFile.
            if (!resumeIfPossible) {
                File(cache, "rootfs.tar.xz").delete()
                File(cache, "rootfs.tar.xz.part").delete()
                File(cache, "SHA256SUMS").delete()
            }

            // Phase 1: Resolve the latest Debian build directory
            updateProgress(
                phase = BootstrapPhase.RESOLVING_IMAGE,
                fraction = 0.02f,
                message = "Querying Debian Bookworm ARM64 image index from ${mirror.displayName}..."
            )
            // The returned URL always ends with '/', because the matched directory name ends with
            // one, so the file names can be appended directly below.
            val dirUrl = resolveLatestBuildDirectory(mirror.lxcImagesBaseUrl)
            appendLog("Resolved Debian image directory: $dirUrl")

            // Phase 2: Fetch SHA256SUMS
            val shaSumsFile = File(cache, "SHA256SUMS")
            downloadTextFile("${dirUrl}SHA256SUMS", shaSumsFile)
            // The checksum list is parsed before any archive bytes are fetched, so a listing
            // without a rootfs.tar.xz entry fails fast and costs no large download.
            val expectedSha256 = parseRootfsSha256(shaSumsFile.readText())
                ?: throw IllegalStateException("Could not find rootfs.tar.xz SHA256 in SHA256SUMS")
            appendLog("Expected rootfs.tar.xz SHA256: $expectedSha256")

            // Phase 3: Download rootfs.tar.xz with resume support
            val archiveFile = File(cache, "rootfs.tar.xz")
            val tempFile = File(cache, "rootfs.tar.xz.part")
            // A cached archive skips the network entirely but still passes through the hash check
            // below. If the hash does not match, the archive is deleted, so the next run downloads
            // it again.
            if (!archiveFile.exists()) {
                downloadWithResume(
                    url = "${dirUrl}rootfs.tar.xz",
                    partFile = tempFile,
                    finalFile = archiveFile
                )
            } else {
                appendLog("Using cached rootfs.tar.xz (${archiveFile.length()} bytes)")
            }

            // Phase 4: Verify hash
            updateProgress(
                phase = BootstrapPhase.VERIFYING_SHA256,
                fraction = 0.45f,
                message = "Verifying rootfs.tar.xz SHA-256 checksum..."
            )
            // The whole archive is hashed again after every download or cache hit. Only the final
            // file is deleted on mismatch, since by this point the part file has already been
            // renamed.
            val actualSha256 = computeSha256(archiveFile)
            if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                archiveFile.delete()
                throw SecurityException(
                    "SHA-256 verification failed! Expected $expectedSha256, got $actualSha256"
                )
            }
            appendLog("SHA-256 verified successfully.")

            // Phase 5: Extract
            updateProgress(
                phase = BootstrapPhase.EXTRACTING_ROOTFS,
                fraction = 0.50f,
                message = "Extracting Debian ARM64 rootfs..."
            )
            val rootfsDir = getRootfsDir()
            // Removing the old tree first ensures no stale files survive into the new install. It
            // also means that any failure from here on leaves no usable rootfs, and the missing
            // marker makes isRootfsInstalled report false.
            if (rootfsDir.exists()) {
                rootfsDir.toPath().deleteRecursively()
            }
            rootfsDir.mkdirs()
            extractTarXz(archiveFile, rootfsDir)
            appendLog("Rootfs extracted to ${rootfsDir.absolutePath}")

            // Phase 6: Configure defaults
            updateProgress(
                phase = BootstrapPhase.CONFIGURING_SYSTEM,
                fraction = 0.72f,
                message = "Configuring Debian APT sources, DNS, locale, and shell..."
            )
            // Configuration files are written before APT runs, so the sources list and resolver
            // config are in place when apt-get update needs them.
            configureDebianDefaults(mirror)

            // Phase 7: Install development tools toolchain via apt
            if (installFullDevSuite) {
                updateProgress(
                    phase = BootstrapPhase.INSTALLING_TOOLCHAIN,
                    fraction = 0.78f,
                    message = "Installing developer toolchain via APT (gcc, g++, clang, cmake, python3, nodejs, git, vim, ssh)..."
                )
                // This runs a long apt-get inside proot. Its progress messages come from the
                // streamed output lines.
                installDeveloperToolchain()
            }

            // The SSH step reuses the INSTALLING_TOOLCHAIN phase at 0.96, so observers cannot tell
            // it apart from toolchain install by phase alone.
            updateProgress(
                phase = BootstrapPhase.INSTALLING_TOOLCHAIN,
                fraction = 0.96f,
                message = "Configuring OpenSSH server (port 2222, user root / password root)..."
            )
            // getOrThrow turns a failed SSH result into an exception, which the catch below
            // reports as a failed initialization.
            ensureSshServerConfigured(installIfMissing = true).getOrThrow()

            // Phase 8: Mark ready
            val marker = File(rootfsDir, "etc/galdefen-initialized")
            // The marker is written last because isRootfsInstalled depends on it. Writing it
            // earlier would mark a half-configured tree as ready.
            marker.writeText("distro=Debian 12 (bookworm)\narch=arm64\nmirror=${mirror.name}\n")

            updateProgress(
                phase = BootstrapPhase.COMPLETED,
                fraction = 1.0f,
                message = "Debian ARM64 Linux environment ready."
            )
            Result.success(Unit)
        } catch (e: Throwable) {
            appendLog("ERROR: ${e.message}")
            // copy keeps the fraction and byte counts from the last snapshot, so the UI still
            // shows how far the run got before it failed.
            _progress.value = _progress.value.copy(
                phase = BootstrapPhase.FAILED,
                message = "Initialization failed: ${e.message}",
                logTail = logLines.toList(),
                error = e.message ?: e.javaClass.simpleName
            )
            Result.failure(e)
        }
    }

    /**
     * Downloads the directory listing as a whole string and returns baseUrl joined with the last
     * build directory found in it. Any non-2xx response or an empty body throws.
     */
    private fun resolveLatestBuildDirectory(baseUrl: String): String {
        val request = Request.Builder().url(baseUrl).build()
        val html = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code} fetching $baseUrl")
            }
            response.body?.string() ?: throw IllegalStateException("Empty directory listing from $baseUrl")
        }

        // Build directories are listed as links like href="YYYYMMDD_HH%3AMM/"
        val regex = Regex("href=\"(\\d{8}_\\d{2}(?:%3A|:)\\d{2}/)\"")
        val matches = regex.findAll(html).map { it.groupValues[1] }.toList()
        // This takes the last match in page order. Given the digit-based name format, that is the
        // newest build only when the listing is sorted ascending.
        val latest = matches.lastOrNull()
            ?: throw IllegalStateException("No Debian ARM64 build directories found at $baseUrl")

        // A base URL without a trailing slash gets one, so the result always has exactly one
        // separator before the directory name.
        val separator = if (baseUrl.endsWith("/")) "" else "/"
        return "${baseUrl}${separator}$latest"
    }

    /**
     * Reads the whole body into memory before writing. That suits the small checksum list but
     * would not suit the archive, which has its own streaming method.
     */
    private fun downloadTextFile(url: String, outFile: File) {
        val request = Request.Builder().url(url).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code} fetching $url")
            }
            val body = response.body ?: throw IllegalStateException("Empty response from $url")
            outFile.writeBytes(body.bytes())
        }
    }

    /**
     * Picks the first trimmed line ending in rootfs.tar.xz and returns its first
     * whitespace-separated token. For "<64 hex chars>  *rootfs.tar.xz", the asterisk stays on the
     * file name, so the token is still the hash. A token of any other length yields null.
     */
    private fun parseRootfsSha256(shaSumsContent: String): String? {
        // Line format: <sha256>  <filename> or <sha256> *<filename>
        val line = shaSumsContent.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.endsWith("rootfs.tar.xz") }
            ?: return null
        val parts = line.split(Regex("\\s+"))
        return parts.firstOrNull()?.takeIf { it.length == 64 }
    }

    /**
     * Downloads into partFile, continuing from its current length when possible, then moves it to
     * finalFile. Progress goes through updateProgress at most about every 250 ms.
     */
    private fun downloadWithResume(url: String, partFile: File, finalFile: File) {
        // The number of bytes already on disk becomes the Range start. Example: a 10 MiB part file
        // sends "bytes=10485760-".
        val existingBytes = if (partFile.exists()) partFile.length() else 0L
        val request = Request.Builder().url(url).apply {
            if (existingBytes > 0) {
                addHeader("Range", "bytes=$existingBytes-")
                appendLog("Resuming download from byte $existingBytes...")
            } else {
                appendLog("Starting download: $url")
            }
        }.build()

        httpClient.newCall(request).execute().use { response ->
            // 416 Range Not Satisfiable means the file is already complete (or corrupted range)
            if (response.code == 416) {
                partFile.renameTo(finalFile)
                return
            }
            if (!response.isSuccessful && response.code != 206) {
                throw IllegalStateException("HTTP ${response.code} downloading rootfs.tar.xz")
            }

            // Resume mode needs both a 206 answer and bytes on disk. If the server ignores Range
            // and answers 200, isResume is false, the file is truncated below and the download
            // restarts from zero.
            val isResume = response.code == 206 && existingBytes > 0
            val body = response.body
            val responseLength = body?.contentLength() ?: -1L
            // The total counts bytes already on disk when resuming. Example: 10 MB on disk plus a
            // 206 Content-Length of 90 MB gives 100 MB. An unknown length (-1) leaves the total at
            // -1, and the message then shows "?".
            val totalBytes = if (responseLength > 0) {
                if (isResume) existingBytes + responseLength else responseLength
            } else {
                -1L
            }

            val inputStream = body?.byteStream()
                ?: throw IllegalStateException("Empty body downloading rootfs.tar.xz")

            RandomAccessFile(partFile, "rw").use { raf ->
                if (isResume) {
                    // Seeking to the old length appends the new bytes right after the existing
                    // ones. In the non-resume branch, setLength(0) discards the stale content
                    // instead.
                    raf.seek(existingBytes)
                } else {
                    raf.setLength(0L)
                }

                val buffer = ByteArray(64 * 1024)
                // The counter starts at the bytes already on disk, so the progress ratio covers
                // the whole file, not just this session.
                var downloaded = if (isResume) existingBytes else 0L
                var read: Int
                var lastUiUpdate = 0L

                inputStream.use { stream ->
                    while (stream.read(buffer).also { read = it } > 0) {
                        raf.write(buffer, 0, read)
                        downloaded += read

                        val now = System.currentTimeMillis()
                        // lastUiUpdate starts at zero, so the first chunk always triggers an
                        // update. After that, updates come at most about four times a second.
                        if (now - lastUiUpdate > 250) {
                            lastUiUpdate = now
                            // Maps the download onto the 0.05 to 0.45 range of the overall bar.
                            // Example: halfway gives 0.5 × 0.40 + 0.05 = 0.25. With an unknown
                            // total the bar stays at 0.25.
                            val fraction = if (totalBytes > 0) {
                                (downloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) * 0.40f + 0.05f
                            } else {
                                0.25f
                            }
                            updateProgress(
                                phase = BootstrapPhase.DOWNLOADING,
                                fraction = fraction,
                                message = "Downloading Debian ARM64 rootfs (${formatBytes(downloaded)} / ${if (totalBytes > 0) formatBytes(totalBytes) else "?"})",
                                downloadedBytes = downloaded,
                                totalBytes = totalBytes
                            )
                        }
                    }
                }
            }
        }

        // Reached only after a full 2xx body, since the 416 path returns early. If rename fails,
        // for example across file systems, copying and then deleting gives the same end state.
        if (!partFile.renameTo(finalFile)) {
            // Fallback copy & delete if rename failed
            partFile.copyTo(finalFile, overwrite = true)
            partFile.delete()
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex. The caller
     * compares it with the expected value ignoring case.
     */
    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            while (fis.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun extractTarXz(archiveFile: File, targetDir: File) {
        // Resolved once so each entry's parent can be compared with it. canonicalPath also
        // resolves symlinks in the target path itself.
        val canonicalTargetPath = targetDir.canonicalPath
        // Hard links are created once the whole archive has been unpacked, so their targets exist
        val deferredHardLinks = ArrayList<Pair<File, File>>()
        // Counts processed entries, including deferred hard links, but not skipped ones. It drives
        // the progress updates every 500 entries.
        var entryCount = 0

        // Use 64KB buffer
        BufferedInputStream(archiveFile.inputStream(), 64 * 1024).use { bis ->
            XZInputStream(bis).use { xzIn ->
                TarArchiveInputStream(xzIn).use { tarIn ->
                    var entry: TarArchiveEntry?
                    val buffer = ByteArray(32 * 1024)
                    
                    // nextEntry returns null at the end of the archive. The also-assignment lets
                    // the loop test and keep the entry in one expression.
                    while (tarIn.nextEntry.also { entry = it } != null) {
                        val currentEntry = entry!!
                        // Strip leading slashes or "./"
                        val entryName = currentEntry.name.removePrefix("./").trimStart('/')
                        if (entryName.isEmpty()) continue

                        val outFile = File(targetDir, entryName)
                        
                        // Prevent path traversal vulnerabilities!
                        val destPath = outFile.parentFile?.canonicalPath ?: canonicalTargetPath
                        // Only the parent directory's canonical path is checked. Example: "../x"
                        // has the target's parent as its canonical parent and is skipped. Because
                        // canonicalPath resolves symlinks, an entry under an extracted directory
                        // symlink that points outside the target is skipped too.
                        if (destPath != canonicalTargetPath &&
                            !destPath.startsWith(canonicalTargetPath + File.separator)
                        ) {
                            continue
                        }

                        if (currentEntry.isDirectory) {
                            outFile.mkdirs()
                            // Masking with 0x1FF keeps the nine read/write/execute bits and drops
                            // setuid, setgid and sticky. safeChmod ignores a result of zero.
                            safeChmod(outFile, currentEntry.mode and 0x1FF)
                        } else if (currentEntry.isSymbolicLink) {
                            outFile.parentFile?.mkdirs()
                            // Os.symlink fails if anything already sits at the path, so any
                            // existing file or link is removed first.
                            removeIfExistsOrSymlink(outFile)
                            try {
                                // The link target from the archive is used verbatim, absolute or
                                // relative, and is not checked against the target directory.
                                Os.symlink(currentEntry.linkName, outFile.absolutePath)
                            } catch (e: Throwable) {
                                // Keep unpacking even if the symlink cannot be created
                            }
                        } else if (currentEntry.isLink) {
                            // Hard link: remember the target entry and link it later
                            val targetName = currentEntry.linkName.removePrefix("./").trimStart('/')
                            // The target name gets the same prefix stripping as entry names, so
                            // both resolve against the same targetDir.
                            val targetFile = File(targetDir, targetName)
                            deferredHardLinks.add(outFile to targetFile)
                        } else if (currentEntry.isFile) {
                            outFile.parentFile?.mkdirs()
                            removeIfExistsOrSymlink(outFile)
                            FileOutputStream(outFile).use { fos ->
                                var read: Int
                                // tarIn.read returns only the current entry's data and then
                                // returns -1. The loop therefore stops exactly at the entry
                                // boundary.
                                while (tarIn.read(buffer).also { read = it } > 0) {
                                    fos.write(buffer, 0, read)
                                }
                            }
                            safeChmod(outFile, currentEntry.mode and 0x1FF)
                        }

                        entryCount++
                        if (entryCount % 500 == 0) {
                            // Extraction fills 0.50 to 0.70 of the bar. Example: 5,000 entries
                            // gives 0.50 + 0.5 × 0.20 = 0.60. Counts above 10,000 stay at 0.70.
                            updateProgress(
                                phase = BootstrapPhase.EXTRACTING_ROOTFS,
                                fraction = 0.50f + (entryCount.coerceAtMost(10000).toFloat() / 10000f) * 0.20f,
                                message = "Extracting Debian files ($entryCount entries)..."
                            )
                        }
                    }
                }
            }
        }

        // Hard links are recreated as relative symlinks. Example: link usr/bin/a with target
        // usr/bin/b relativizes to "b". If the symlink cannot be made, the target file is copied
        // instead when it exists.
        for ((linkFile, targetFile) in deferredHardLinks) {
            linkFile.parentFile?.mkdirs()
            removeIfExistsOrSymlink(linkFile)
            try {
                Os.symlink(
                    linkFile.parentFile?.toPath()?.relativize(targetFile.toPath())?.toString()
                        ?: targetFile.absolutePath,
                    linkFile.absolutePath
                )
            } catch (e: Throwable) {
                // Fallback file copy
                if (targetFile.exists()) targetFile.copyTo(linkFile, overwrite = true)
            }
        }
    }

    /**
     * Os.remove deletes a link itself rather than what it points to. File.exists follows links, so
     * a dangling link looks absent to it, which is why the Os call comes first and the File check
     * second.
     */
    internal fun removeIfExistsOrSymlink(file: File) {
        // Remove via Os to handle dangling/broken symlinks
        runCatching { Os.remove(file.absolutePath) }
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * A mode of zero or less skips the call, so such files keep whatever mode they were created
     * with. Errors are swallowed so that one bad chmod does not stop extraction or restore.
     */
    internal fun safeChmod(file: File, mode: Int) {
        if (mode <= 0) return
        try {
            Os.chmod(file.absolutePath, mode)
        } catch (e: Throwable) {
            // Ignore chmod failures
        }
    }

    /**
     * Public and run again on each initialization. Every file is removed and rewritten except
     * .bashrc, which is only created when missing.
     */
    fun configureDebianDefaults(mirror: DebianMirror) {
        val rootfs = getRootfsDir()
        
        // 1. Create necessary directories
        val dirs = listOf(
            "bin", "sbin", "usr/bin", "usr/lib", "usr/local/bin", "etc", "etc/apt",
            "etc/profile.d", "home", "root", "tmp", "var/cache/apt/archives/partial",
            "var/lib/dpkg", "opt", "dev", "proc", "sys", "storage/shared"
        )
        // mkdirs creates any missing parents and is harmless on existing directories, so this is
        // safe to run over an extracted tree.
        dirs.forEach { File(rootfs, it).mkdirs() }
        // 0x3FF is octal 1777: world-writable with the sticky bit, the usual mode for /tmp.
        safeChmod(File(rootfs, "tmp"), 0x3FF) // 1777

        // 2. Write /etc/resolv.conf with multiple fallbacks
        val resolvConf = File(rootfs, "etc/resolv.conf")
        // If resolv.conf is a symlink, writeText would follow it and write to its target. Removing
        // it first ensures a plain file is written inside the rootfs.
        removeIfExistsOrSymlink(resolvConf)
        resolvConf.writeText(
            """
            nameserver 8.8.8.8
            nameserver 1.1.1.1
            nameserver 223.5.5.5
        """.trimIndent() + "\n"
        )

        // 3. Write /etc/hosts
        val hostsFile = File(rootfs, "etc/hosts")
        removeIfExistsOrSymlink(hostsFile)
        hostsFile.writeText(
            """
            127.0.0.1 localhost galdefen
            ::1 localhost ip6-localhost ip6-loopback
        """.trimIndent() + "\n"
        )

        // 4. Write /etc/apt/sources.list
        writeAptSources(mirror)

        // 5. Write profile script to expose guest paths to user sessions
        val profileScript = File(rootfs, "etc/profile.d/galdefen.sh")
        removeIfExistsOrSymlink(profileScript)
        // In the TERM line, ${"$"} produces a literal dollar sign, so the shell receives
        // ${TERM:-xterm-256color} and keeps any TERM it already has.
        profileScript.writeText(
            """
            export PATH="/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
            export HOME="/root"
            export LANG="C.UTF-8"
            export LC_ALL="C.UTF-8"
            export TERM="${"$"}{TERM:-xterm-256color}"
            export SHARED_DIR="/storage/shared"
        """.trimIndent() + "\n"
        )

        // 6. Write interactive shell configuration
        val bashrc = File(rootfs, "root/.bashrc")
        // Skipping an existing file keeps user edits when configureDebianDefaults runs again.
        if (!bashrc.exists()) {
            bashrc.writeText(
                """
                # Galdefen Debian ARM64 Shell Configuration
                [ -f /etc/profile.d/galdefen.sh ] && . /etc/profile.d/galdefen.sh
                export PS1='\[\033[1;32m\]\u@debian-arm64\[\033[0m\]:\[\033[1;34m\]\w\[\033[0m\]\$ '
                alias ll='ls -la --color=auto'
                alias ls='ls --color=auto'
                alias grep='grep --color=auto'
            """.trimIndent() + "\n"
            )
        }

        // 7. Write policy-rc.d to disable invoke-rc.d service starts inside restricted proot engines
        val policyRcD = File(rootfs, "usr/sbin/policy-rc.d")
        removeIfExistsOrSymlink(policyRcD)
        // Exit status 101 is the policy-rc.d answer that invoke-rc.d reads as "action not
        // allowed", so package scripts do not start services.
        policyRcD.writeText("#!/bin/sh\nexit 101\n")
        // 0x1ED is octal 0755, which makes the script executable.
        safeChmod(policyRcD, 0x1ED) // 0755
    }

    /**
     * Public so the mirror can be switched later. The file is fully rewritten, with two lines on
     * aptMirrorUrl and the security line on securityMirrorUrl.
     */
    fun writeAptSources(mirror: DebianMirror) {
        val sourcesList = File(getRootfsDir(), "etc/apt/sources.list")
        sourcesList.parentFile?.mkdirs()
        removeIfExistsOrSymlink(sourcesList)
        sourcesList.writeText(
            """
            deb ${mirror.aptMirrorUrl} bookworm main contrib non-free non-free-firmware
            deb ${mirror.aptMirrorUrl} bookworm-updates main contrib non-free non-free-firmware
            deb ${mirror.securityMirrorUrl} bookworm-security main contrib non-free non-free-firmware
        """.trimIndent() + "\n"
        )
    }

    /**
     * Installs the fixed package list with a single bash -c chain inside the guest. The && links
     * stop at the first failing step, and a non-zero exit throws.
     */
    private suspend fun installDeveloperToolchain() {
        val packages = listOf(
            // Core base extras
            "ca-certificates", "locales", "bash", "zsh", "coreutils", "findutils", "grep", "sed",
            "gawk", "diffutils", "patch", "less", "file", "tar", "gzip", "bzip2", "xz-utils",
            "zip", "unzip", "procps", "htop", 
            // Network tools
            "curl", "wget", "iproute2", "iputils-ping", "net-tools", "openssh-client", "openssh-server",
            // Development compilers & interpreters
            "git", "vim", "nano", "build-essential", "gcc", "g++", "clang", "make", "cmake", "ninja-build",
            "pkg-config", "python3", "python3-pip", "nodejs", "npm"
        )

        val config = defaultLaunchConfig()
        val aptCommand = listOf(
            "/bin/bash", "-c", "apt-get update && apt-get install -y --no-install-recommends ${packages.joinToString(" ")} && apt-get clean"
        )

        // Each streamed line goes to the log tail and to the progress message, cut to 64
        // characters. The fraction stays at 0.88 for the whole install.
        val result = prootBuilder.execStreaming(config, aptCommand, true) { line ->
            appendLog(line)
            // Surface the latest APT output line as progress
            updateProgress(
                phase = BootstrapPhase.INSTALLING_TOOLCHAIN,
                fraction = 0.88f,
                message = "Installing Debian packages: ${line.take(64)}"
            )
        }

        // Only the last 400 characters of stderr are kept in the message, so it stays readable in
        // the FAILED state.
        if (result.exitCode != 0) {
            throw IllegalStateException("APT toolchain install exited with ${result.exitCode}: ${result.stderr.takeLast(400)}")
        }
    }

    suspend fun ensureSshServerConfigured(installIfMissing: Boolean = true): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val rootfs = getRootfsDir()
                val sshdBin = File(rootfs, "usr/sbin/sshd")
                val marker = File(rootfs, "etc/galdefen-ssh-configured")
                val runSshd = File(rootfs, "run/sshd")

                // Always make sure privilege separation directory exists in the guest
                runSshd.mkdirs()
                safeChmod(runSshd, 0x1ED) // 0755

                // Returns without starting proot when both the sshd binary and the marker exist.
                if (sshdBin.exists() && marker.exists()) {
                    return@withContext Result.success(Unit)
                }

                // When sshd is missing and installIfMissing is false, the script runs without an
                // install prefix.
                val installCmd = if (!sshdBin.exists() && installIfMissing) {
                    "apt-get update && apt-get install -y --no-install-recommends openssh-server && apt-get clean && "
                } else {
                    ""
                }

                // Set the root password, generate host keys, move sshd to port 2222 and validate the config
                val sshdSetupScript = buildString {
                    append(installCmd)
                    append("echo 'root:root' | chpasswd && ")
                    append("mkdir -p /run/sshd && chmod 0755 /run/sshd && chown 0:0 /run/sshd && ")
                    append("ssh-keygen -A && ")
                    // Example: "#Port 22" or "Port 22" becomes "Port 2222". Only lines that begin
                    // with the keyword, optionally preceded by '#', are changed.
                    append("sed -i 's/^#\\?Port .*/Port 2222/' /etc/ssh/sshd_config && ")
                    append("sed -i 's/^#\\?PermitRootLogin .*/PermitRootLogin yes/' /etc/ssh/sshd_config && ")
                    append("sed -i 's/^#\\?PasswordAuthentication .*/PasswordAuthentication yes/' /etc/ssh/sshd_config && ")
                    // sshd -t only checks the configuration. Its exit status becomes the script's
                    // result, which decides whether the marker below is written.
                    append("/usr/sbin/sshd -t")
                }

                val config = defaultLaunchConfig()
                val command = listOf("/bin/bash", "-c", sshdSetupScript)

                val result = prootBuilder.execStreaming(config, command, true) { line -> appendLog(line) }

                if (result.exitCode != 0) {
                    throw IllegalStateException("OpenSSH configuration failed (${result.exitCode}): ${result.stderr.takeLast(300)}")
                }

                // The marker is written only after a zero exit, so a failed setup is retried on
                // the next call.
                marker.writeText("port=2222\nuser=root\n")
                Result.success(Unit)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /**
     * Collects the install state, the on-disk size and the package count on the IO dispatcher. The
     * size walk visits every file, so this call grows slower as the rootfs grows.
     */
    suspend fun getEnvironmentStatus(defaultShell: String, mirror: DebianMirror): LinuxEnvironmentStatus {
        return withContext(Dispatchers.IO) {
            val installed = isRootfsInstalled()
            val rootfs = getRootfsDir()
            val size = if (rootfs.exists()) calculateDirectorySize(rootfs) else 0L
            
            val pkgCount = if (installed) {
                countDpkgPackages()
            } else {
                0
            }

            LinuxEnvironmentStatus(
                isInstalled = installed,
                distroName = "Debian 12 (Bookworm)",
                architecture = "arm64 (aarch64)",
                rootfsSizeBytes = size,
                installedPackageCount = pkgCount,
                defaultShell = defaultShell,
                mirror = mirror
            )
        }
    }

    /**
     * Counts dpkg status stanzas marked exactly "install ok installed". Entries such as "deinstall
     * ok config-files" are not counted.
     */
    private fun countDpkgPackages(): Int {
        val statusFile = File(getRootfsDir(), "var/lib/dpkg/status")
        if (!statusFile.exists()) return 0
        var count = 0
        statusFile.useLines { lines ->
            lines.forEach { line ->
                if (line == "Status: install ok installed") {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Deletes cached .deb files, empties proot-tmp and drops the downloaded archive once
     * installed. It returns the number of bytes counted before each deletion.
     */
    suspend fun cleanAptAndTempCache(): Result<Long> {
        return withContext(Dispatchers.IO) {
            try {
                var freed = 0L
                
                // Clean APT archives
                val aptCache = File(getRootfsDir(), "var/cache/apt/archives")
                if (aptCache.exists()) {
                    // Only .deb files directly in archives/ are removed. The partial/ subdirectory
                    // and its contents are left alone.
                    aptCache.listFiles()?.forEach {
                        if (it.isFile && it.name.endsWith(".deb")) {
                            freed += it.length()
                            it.delete()
                        }
                    }
                }

                // Clean proot tmp
                val prootTmp = getProotTmpDir()
                if (prootTmp.exists()) {
                    freed += calculateDirectorySize(prootTmp)
                    // The tmp directory is recreated right away because proot launches expect it
                    // to exist.
                    prootTmp.toPath().deleteRecursively()
                    prootTmp.mkdirs()
                }

                // Drop the cached rootfs archive once the rootfs is installed
                val cachedArchive = File(getDownloadsCacheDir(), "rootfs.tar.xz")
                // The archive is kept while no install is complete, so a retry can reuse it
                // without downloading again.
                if (cachedArchive.exists() && isRootfsInstalled()) {
                    freed += cachedArchive.length()
                    cachedArchive.delete()
                }

                Result.success(freed)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    suspend fun backupRootfs(backupName: String): Result<File> {
        return withContext(Dispatchers.IO) {
            // The archive is written under a temporary name and renamed once complete, so a
            // backup that fails partway is neither listed nor put in place of an older one.
            var partFile: File? = null
            try {
                if (!isRootfsInstalled()) {
                    return@withContext Result.failure(IllegalStateException("Linux rootfs is not installed."))
                }

                val backupsDir = getBackupsDir()
                backupsDir.mkdirs()
                
                // Every character outside letters, digits, dot, underscore and hyphen becomes '_'.
                // Example: "my backup 1" becomes "my_backup_1".
                val safeName = backupName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                val tarFile = File(backupsDir, "$safeName.tar.gz")
                partFile = File(backupsDir, "$safeName.tar.gz.part")
                
                BufferedOutputStream(partFile.outputStream(), 64 * 1024).use { bos ->
                    GzipCompressorOutputStream(bos).use { gzos ->
                        TarArchiveOutputStream(gzos).use { tarOut ->
                            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                            // POSIX modes write long paths and large sizes or ids as PAX headers
                            // instead of failing on classic tar field limits.
                            tarOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                            
                            // The streams close from tar to gzip to buffer before the rename, so
                            // the part file is complete when it is moved.
                            writeDirectoryToTar(getRootfsDir(), getRootfsDir(), tarOut)
                        }
                    }
                }
                if (!partFile.renameTo(tarFile)) throw IllegalStateException("Could not save backup ${tarFile.name}")

                Result.success(tarFile)
            } catch (e: Throwable) {
                partFile?.delete()
                Result.failure(e)
            }
        }
    }

    /**
     * Writes a depth-first tar of the tree, with names relative to root. Symlinks are stored as
     * links and never followed, so linked directories are not descended into.
     */
    private fun writeDirectoryToTar(root: File, current: File, tarOut: TarArchiveOutputStream) {
        val files = current.listFiles() ?: return
        for (file in files) {
            // Backslashes are replaced so entry names always use '/', which the proc/sys/dev
            // prefix tests rely on.
            val name = root.toPath().relativize(file.toPath()).toString().replace('\\', '/')
            
            // Exclude the contents of dynamic filesystems (proc/sys/dev)
            if (name.startsWith("proc/") || name.startsWith("sys/") || name.startsWith("dev/")) {
                continue
            }

            // Check if it's a symlink
            val stat = runCatching { Os.lstat(file.absolutePath) }.getOrNull()
            val isSymlink = stat != null && OsConstants.S_ISLNK(stat.st_mode)
            
            if (isSymlink) {
                val linkTarget = Os.readlink(file.absolutePath)
                val tarEntry = TarArchiveEntry(name, TarConstants.LF_SYMLINK)
                tarEntry.linkName = linkTarget
                tarOut.putArchiveEntry(tarEntry)
                tarOut.closeArchiveEntry()
            } else if (file.isDirectory) {
                val tarEntry = TarArchiveEntry("$name/")
                // 0xFFF keeps the permission bits plus setuid, setgid and sticky.
                stat?.let { tarEntry.mode = it.st_mode and 0xFFF }
                tarOut.putArchiveEntry(tarEntry)
                tarOut.closeArchiveEntry()
                writeDirectoryToTar(root, file, tarOut)
            } else if (file.isFile) {
                // This constructor reads the size from the file, which must match the bytes copied
                // below for closeArchiveEntry to succeed.
                val tarEntry = TarArchiveEntry(file, name)
                stat?.let { tarEntry.mode = it.st_mode and 0xFFF }
                tarOut.putArchiveEntry(tarEntry)
                file.inputStream().use { it.copyTo(tarOut) }
                tarOut.closeArchiveEntry()
            }
        }
    }

    /**
     * Replaces the rootfs with the contents of a tar.gz backup. The old tree is deleted before
     * reading begins, so a damaged backup leaves a partial rootfs behind.
     */
    suspend fun restoreRootfs(backupFile: File): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                if (!backupFile.exists()) {
                    return@withContext Result.failure(IllegalArgumentException("Backup file does not exist."))
                }
                
                // Erase old rootfs
                val rootfs = getRootfsDir()
                if (rootfs.exists()) {
                    rootfs.toPath().deleteRecursively()
                }
                rootfs.mkdirs()
                val canonicalRootfsPath = rootfs.canonicalPath

                // Extract tarball
                BufferedInputStream(backupFile.inputStream(), 64 * 1024).use { bis ->
                    GzipCompressorInputStream(bis).use { gzis ->
                        TarArchiveInputStream(gzis).use { tarIn ->
                            var entry: TarArchiveEntry?
                            val buffer = ByteArray(32 * 1024)
                            
                            while (tarIn.nextEntry.also { entry = it } != null) {
                                val currentEntry = entry!!
                                // Only leading slashes are trimmed. Backups from
                                // writeDirectoryToTar already use plain relative names.
                                val entryName = currentEntry.name.trimStart('/')
                                val outFile = File(rootfs, entryName)

                                // Only write entries whose parent resolves inside the rootfs
                                val destPath = outFile.parentFile?.canonicalPath ?: canonicalRootfsPath
                                // Uses the same parent-containment check as extractTarXz, applied
                                // to the rootfs directory.
                                if (destPath != canonicalRootfsPath &&
                                    !destPath.startsWith(canonicalRootfsPath + File.separator)
                                ) {
                                    continue
                                }
                                
                                if (currentEntry.isSymbolicLink) {
                                    outFile.parentFile?.mkdirs()
                                    runCatching { Os.remove(outFile.absolutePath) }
                                    if (outFile.exists()) outFile.delete()
                                    // Unlike extractTarXz, a failure of Os.symlink here is not
                                    // caught and ends the restore with a failure result.
                                    Os.symlink(currentEntry.linkName, outFile.absolutePath)
                                } else if (currentEntry.isDirectory) {
                                    outFile.mkdirs()
                                    safeChmod(outFile, currentEntry.mode and 0x1FF)
                                } else if (currentEntry.isLink) {
                                    // A hard link carries no data: it gets a copy of the file it
                                    // names, which the archive holds earlier and inside the rootfs.
                                    val target = File(rootfs, currentEntry.linkName.trimStart('/'))
                                    // The target must resolve strictly inside the rootfs. A target
                                    // that has not been restored yet makes copyTo throw, which
                                    // fails the restore.
                                    if (target.canonicalPath.startsWith(canonicalRootfsPath + File.separator)) {
                                        removeIfExistsOrSymlink(outFile)
                                        target.copyTo(outFile, overwrite = true)
                                    }
                                } else if (currentEntry.isFile) {
                                    outFile.parentFile?.mkdirs()
                                    removeIfExistsOrSymlink(outFile)
                                    FileOutputStream(outFile).use { fos ->
                                        var read: Int
                                        while (tarIn.read(buffer).also { read = it } > 0) {
                                            fos.write(buffer, 0, read)
                                        }
                                    }
                                    safeChmod(outFile, currentEntry.mode and 0x1FF)
                                }
                            }
                        }
                    }
                }

                // Make sure tmp exists
                File(rootfs, "tmp").mkdirs()
                safeChmod(File(rootfs, "tmp"), 0x3FF)

                Result.success(Unit)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /**
     * Only finished .tar.gz files are listed, so .part files from running or failed backups are
     * left out. Results are sorted newest first by modification time.
     */
    suspend fun listBackups(): List<File> {
        return withContext(Dispatchers.IO) {
            val dir = getBackupsDir()
            dir.mkdirs()
            dir.listFiles()?.filter { it.isFile && it.name.endsWith(".tar.gz") }
                ?.sortedByDescending { it.lastModified() } ?: emptyList()
        }
    }

    /**
     * Deleting the tree also resets the progress flow to a fresh BootstrapProgress.
     */
    suspend fun deleteRootfs(): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val rootfs = getRootfsDir()
                if (rootfs.exists()) {
                    rootfs.toPath().deleteRecursively()
                }
                _progress.value = BootstrapProgress()
                Result.success(Unit)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /**
     * An iterative depth-first walk with an explicit stack avoids recursion depth limits. Symlinks
     * are skipped, so linked directories are not counted twice and link loops cannot trap the
     * walk. If lstat fails, the entry is treated as not a link.
     */
    private fun calculateDirectorySize(dir: File): Long {
        var size = 0L
        val stack = ArrayDeque<File>()
        stack.add(dir)
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            val files = current.listFiles() ?: continue
            for (f in files) {
                // Skip symlink children
                val isSymlink = runCatching {
                    OsConstants.S_ISLNK(Os.lstat(f.absolutePath).st_mode)
                }.getOrDefault(false)
                
                if (isSymlink) continue
                
                if (f.isDirectory) {
                    stack.add(f)
                } else if (f.isFile) {
                    size += f.length()
                }
            }
        }
        return size
    }

    /**
     * Keeps at most 150 lines by dropping the oldest before each append.
     */
    private fun appendLog(line: String) {
        if (logLines.size >= 150) {
            logLines.removeFirst()
        }
        logLines.addLast(line)
    }

    /**
     * Byte counts default to the last snapshot's values. Later phases, such as extraction,
     * therefore keep showing the final download totals.
     */
    private fun updateProgress(
        phase: BootstrapPhase,
        fraction: Float,
        message: String,
        downloadedBytes: Long = _progress.value.downloadedBytes,
        totalBytes: Long = _progress.value.totalBytes
    ) {
        // A new object is assigned each time, so the StateFlow emits on every call with a copied
        // log tail. The fraction is clamped to between 0 and 1.
        _progress.value = BootstrapProgress(
            phase = phase,
            progressFraction = fraction.coerceIn(0f, 1f),
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            message = message,
            logTail = logLines.toList()
        )
    }

    companion object {
        /**
         * Uses 1024-based steps. Example: 1023 gives "1023 B", 1536 gives "1.5 KB", and 3 × 1024³
         * gives "3.00 GB". format uses the default locale, so the decimal separator can vary.
         */
        fun formatBytes(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val kb = bytes / 1024.0
            if (kb < 1024) return "%.1f KB".format(kb)
            val mb = kb / 1024.0
            if (mb < 1024) return "%.1f MB".format(mb)
            val gb = mb / 1024.0
            return "%.2f GB".format(gb)
        }
    }
}
