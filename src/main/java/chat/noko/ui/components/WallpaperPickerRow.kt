/*
 * Settings row that lets the user pick, preview or remove a wallpaper image. It shows a title, a
 * description, an optional cropped preview, and buttons whose labels and presence depend on
 * whether previewModel is null. Tapping the pick button plays a haptic tap, sets busy, and
 * launches pickWallpaperImage in the composition's scope with the file picker and onPicked.
 * Removal calls onRemove directly, with no coroutine.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.wallpaper_picker_add
import chat.noko.shared.resources.wallpaper_picker_change
import chat.noko.shared.resources.wallpaper_picker_desc
import chat.noko.shared.resources.wallpaper_picker_remove
import chat.noko.shared.resources.wallpaper_picker_title
import chat.noko.ui.platform.rememberFilePicker
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoFieldShape
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * previewModel goes straight to Coil's AsyncImage, so any model type Coil can load works; null
 * means there is no wallpaper, which hides the preview and Remove and shows the Add label.
 */
@Composable
fun WallpaperPickerRow(
    previewModel: Any?,
    onPicked: suspend (ByteArray) -> Unit,
    onRemove: () -> Unit,
    showPreview: Boolean = true,
) {
    val picker = rememberFilePicker()
    // This scope is cancelled when the row leaves composition, which also cancels any pick still
    // running.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // Set true before the pick coroutine starts, so a second tap cannot launch a parallel pick.
    // pickWallpaperImage reports back through its callback to clear it.
    var busy by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(Res.string.wallpaper_picker_title), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(Res.string.wallpaper_picker_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // With showPreview false only the image is hidden; the Change label and Remove button
        // still follow previewModel alone.
        if (previewModel != null && showPreview) {
            // A null contentDescription treats the preview as decorative for accessibility; Crop
            // fills the full-width 120dp box and the clip rounds it to the field shape.
            AsyncImage(
                model = previewModel,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(nokoFieldShape),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = {
                    haptics.tap()
                    busy = true
                    scope.launch { pickWallpaperImage(picker, onPicked) { busy = it } }
                },
                enabled = !busy,
                shapes = ButtonShapes(nokoFieldShape, ButtonDefaults.pressedShape),
            ) {
                Text(
                    stringResource(
                        if (previewModel == null) Res.string.wallpaper_picker_add
                        else Res.string.wallpaper_picker_change,
                    ),
                )
            }
            if (previewModel != null) {
                // Remove is not gated by busy, so it stays clickable while a pick is in progress.
                TextButton(onClick = {
                    haptics.tap()
                    onRemove()
                }) {
                    Text(stringResource(Res.string.wallpaper_picker_remove))
                }
            }
        }
    }
}
