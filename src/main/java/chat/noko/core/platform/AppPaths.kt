/*
 * Resolves the app's data folder and the subfolders under it. files, avatars and chats are lazy
 * and create their folder on first access, so reading avatars first creates files. settingsFile is
 * worked out on every read and creates no folder beyond files.
 */
package chat.noko.core.platform

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Where the app keeps its data. The folder comes from the system property `noko.data.dir`, else
 * the environment variable `NOKO_DATA_DIR`, else a per-user folder (Application Support on macOS,
 * %APPDATA% on Windows, $XDG_DATA_HOME or ~/.local/share elsewhere). Folders are created on first
 * use.
 */
object AppPaths {
    val fileSystem: FileSystem = FileSystem.SYSTEM

    val files: Path by lazy { ensure(dataDir()) }

    /** Avatars, wallpapers and gallery images of personas and characters. */
    val avatars: Path by lazy { ensure(files / "avatars") }

    /** One sealed file per chat, plus the sealed index. */
    val chats: Path by lazy { ensure(files / "chats") }

    /** The DataStore preferences file. */
    val settingsFile: Path get() = files / "settings.preferences_pb"

    private fun ensure(dir: Path): Path = dir.also { fileSystem.createDirectories(it) }

    /**
     * Read once, when the object is initialised. A blank property falls through to the variable,
     * and a blank variable falls through to the default.
     */
    private val configuredDir: String? =
        System.getProperty("noko.data.dir")?.takeIf { it.isNotBlank() }
            ?: System.getenv("NOKO_DATA_DIR")?.takeIf { it.isNotBlank() }

    /**
     * True when the folder was set by the property or variable. Such a profile keeps its seal
     * keys beside its data rather than in the OS keyring, whose entries belong to the user's own
     * profile.
     */
    val isCustomFolder: Boolean get() = configuredDir != null

    private fun dataDir(): Path {
        // normalize = true collapses "." and ".." segments in a configured path.
        configuredDir?.let { return it.toPath(normalize = true) }
        val home = System.getProperty("user.home").orEmpty()
        // For example, with home /home/u and no XDG_DATA_HOME, the default folder is
        // /home/u/.local/share/noko; a blank APPDATA on Windows falls back to the home folder.
        return when {
            desktopIsMac -> "$home/Library/Application Support/Noko".toPath()
            desktopIsWindows -> (System.getenv("APPDATA")?.takeIf { it.isNotBlank() } ?: home).toPath() / "Noko"
            else -> (System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.local/share").toPath() / "noko"
        }
    }
}
