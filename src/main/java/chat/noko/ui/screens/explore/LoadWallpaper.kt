/*
 * Resizes the given image bytes and stores them as the wallpaper value; a failed resize keeps the
 * old value.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState

import chat.noko.ui.platform.resizeImageBytes

internal suspend fun loadWallpaper(bytes: ByteArray, wallpaperBytes: MutableState<ByteArray?>) {
    val resized = resizeImageBytes(bytes)
    wallpaperBytes.value = resized
}
