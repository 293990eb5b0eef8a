package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.secureRandomBytes
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Okio-based file util. `writeAtomically` writes to `.tmp`, then `atomicMove`s it over the target.
 * `secureDelete` overwrites with random bytes before deleting; on SSD/flash this is best-effort only.
 */
object FileUtils {

    /**
     * Replaces the whole of [file] with [bytes] so readers see either the old or the new content,
     * never a partial write. Rethrows any failure after removing the temp file.
     */
    fun writeAtomically(file: Path, bytes: ByteArray, fs: FileSystem = AppPaths.fileSystem) {
        val parent = file.parent
        // A path with no parent cannot get a sibling temp file, so it is written in place without
        // the atomic guarantee.
        if (parent == null) {
            fs.write(file) { write(bytes) }
            return
        }
        fs.createDirectories(parent)
        // The temp file sits in the same directory so the move stays on one file system and can be
        // atomic.
        val tmp = parent / "${file.name}.tmp"
        try {
            fs.write(tmp) { write(bytes) }
            fs.atomicMove(tmp, file)
        } catch (t: Throwable) {
            // Cleanup is best-effort; the original failure is what gets rethrown.
            runCatching { fs.delete(tmp) }
            throw t
        }
    }

    /**
     * Delete [file], overwriting its contents with random bytes first (best-effort). Idempotent; returns
     * [SecureDeleteResult] describing what actually happened — a failed overwrite is not hidden, and a failed
     * delete is reported distinctly from a successful one.
     */
    fun secureDelete(file: Path, fs: FileSystem = AppPaths.fileSystem): SecureDeleteResult {
        if (!fs.exists(file)) return SecureDeleteResult.ABSENT
        val wipeFailed = runCatching {
            // A size missing from metadata counts as zero, so nothing is overwritten. Sizes above
            // Int range overflow in toInt.
            val size = fs.metadata(file).size?.toInt() ?: 0
            if (size > 0) {
                val random = secureRandomBytes(size)
                fs.write(file) { write(random) }
            }
        }.isFailure
        return try {
            // Runs even when the wipe failed; the result still reports that failure.
            fs.delete(file)
            if (wipeFailed) SecureDeleteResult.DELETED_WITH_WIPE_FAILURE else SecureDeleteResult.DELETED
        } catch (e: Throwable) {
            // Delete failed — the plaintext may still be on disk. If the file can't be checked, assume it remains.
            if (runCatching { fs.exists(file) }.getOrDefault(true)) {
                SecureDeleteResult.FILE_REMAINS
            } else {
                if (wipeFailed) SecureDeleteResult.DELETED_WITH_WIPE_FAILURE else SecureDeleteResult.DELETED
            }
        }
    }
}
