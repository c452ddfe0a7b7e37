/*
 * Shadows five android.system.Os calls (symlink, readlink, remove, chmod, lstat) with java.nio
 * operations on the host file system. Each goes through errno, so callers get ErrnoException, as
 * from Os, with ENOENT for a missing file and EIO for any other IOException.
 */
package dev.galdefen.linuxenv

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Android's libcore makes these system calls for real; Robolectric's versions do nothing, so the
 * tests hand them to java.nio (registered in robolectric.properties).
 */
@Implements(Os::class)
class ShadowPosixOs {
    companion object {
        /**
         * NoSuchFileException is an IOException, so it must be caught first; non-IO exceptions
         * pass through unchanged.
         */
        private fun <T> errno(name: String, call: () -> T): T = try {
            call()
        } catch (e: java.nio.file.NoSuchFileException) {
            throw ErrnoException(name, OsConstants.ENOENT)
        } catch (e: java.io.IOException) {
            throw ErrnoException(name, OsConstants.EIO)
        }

        @JvmStatic @Implementation
        fun symlink(oldPath: String, newPath: String) {
            // Os takes target then link; Files.createSymbolicLink takes link then target.
            errno("symlink") { Files.createSymbolicLink(Path.of(newPath), Path.of(oldPath)) }
        }

        @JvmStatic @Implementation
        fun readlink(path: String): String = errno("readlink") { Files.readSymbolicLink(Path.of(path)).toString() }

        @JvmStatic @Implementation
        fun remove(path: String) {
            errno("remove") { Files.delete(Path.of(path)) }
        }

        @JvmStatic @Implementation
        fun chmod(path: String, mode: Int) {
            errno("chmod") { Files.setAttribute(Path.of(path), "unix:mode", mode) }
        }

        @JvmStatic @Implementation
        fun lstat(path: String): StructStat = errno("lstat") {
            // NOFOLLOW_LINKS gives a symlink's own attributes, as lstat does.
            val a = Files.readAttributes(Path.of(path), "unix:*", NOFOLLOW_LINKS)
            fun long(key: String) = (a[key] as Number).toLong()
            // Whole seconds only: 1700 ms becomes 1.
            fun secs(key: String) = (a[key] as FileTime).toMillis() / 1000
            // Block size is fixed at 4096 and block count at 0, not read from the file.
            StructStat(long("dev"), long("ino"), a["mode"] as Int, long("nlink"), a["uid"] as Int, a["gid"] as Int,
                long("rdev"), long("size"), secs("lastAccessTime"), secs("lastModifiedTime"), secs("ctime"), 4096, 0)
        }
    }
}
