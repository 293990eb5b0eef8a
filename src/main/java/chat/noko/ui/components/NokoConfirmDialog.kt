/*
 * Wraps NokoAlertDialog with a confirm button and a cancel button, adding haptic feedback and a
 * busy state. While busy, both buttons are disabled, the confirm label is replaced by a small
 * spinner, and outside dismiss requests are dropped, so an in-flight confirm cannot be cancelled
 * or clicked again.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import chat.noko.ui.platform.rememberNokoHaptics
import org.jetbrains.compose.resources.stringResource

/**
 * The app's confirm/cancel dialog. Destructive confirmations use the MD3 error color on
 * [confirmLabel]; a disabled confirm uses onSurfaceVariant; otherwise the color is left default.
 */
@Composable
fun NokoConfirmDialog(
  title: (@Composable () -> Unit)? = null,
  text: @Composable () -> Unit,
  confirmLabel: String,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
  destructive: Boolean = false,
  confirmEnabled: Boolean = true,
  dismissLabel: String? = null,
  // Shows a spinner in the confirm slot, disables both buttons and ignores dismiss requests.
  busy: Boolean = false,
  icon: (@Composable () -> Unit)? = null,
) {
  // Destructive confirms fire a long-press haptic and others a tap; the haptic fires before
  // onConfirm runs.
  val haptics = rememberNokoHaptics()
  NokoAlertDialog(
    onDismissRequest = { if (!busy) onDismiss() },
    confirmButton = {
      TextButton(
        onClick = { if (destructive) haptics.longPress() else haptics.tap(); onConfirm() },
        enabled = confirmEnabled && !busy,
      ) {
        if (busy) {
          LoadingIndicator(modifier = Modifier.size(16.dp))
        } else {
          Text(
            confirmLabel,
            color = when {
              // The disabled check comes first, so a destructive but disabled button shows
              // onSurfaceVariant rather than the error color; Color.Unspecified keeps the Text
              // default.
              !confirmEnabled -> MaterialTheme.colorScheme.onSurfaceVariant
              destructive -> MaterialTheme.colorScheme.error
              else -> Color.Unspecified
            },
          )
        }
      }
    },
    dismissButton = {
      TextButton(onClick = { haptics.tap(); onDismiss() }, enabled = !busy) {
        // Falls back to the shared cancel string when no dismissLabel is passed.
        Text(dismissLabel ?: stringResource(Res.string.common_cancel))
      }
    },
    icon = icon,
    title = title,
    text = text,
  )
}
