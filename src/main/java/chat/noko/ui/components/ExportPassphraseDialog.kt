/*
 * Shows a confirmation dialog that collects an export passphrase twice and passes it to onConfirm
 * only after checking it. The two field values and the current error message live in remembered
 * state, and typing in either field clears the error. Pressing confirm checks length first, then
 * equality, and on failure sets the error and calls shake.reject(). The title and description
 * switch between a singular and a counted string based on exportCount.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_export
import chat.noko.shared.resources.export_dialog_confirm_passphrase
import chat.noko.shared.resources.export_dialog_desc_count
import chat.noko.shared.resources.export_dialog_desc_one
import chat.noko.shared.resources.export_dialog_min_length
import chat.noko.shared.resources.export_dialog_mismatch
import chat.noko.shared.resources.export_dialog_passphrase
import chat.noko.shared.resources.export_dialog_title_count
import chat.noko.shared.resources.export_dialog_title_one
import chat.noko.ui.motion.rememberShakeController

import org.jetbrains.compose.resources.stringResource

@Composable
fun ExportPassphraseDialog(
    exportCount: Int,
    onConfirm: (passphrase: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var passphrase by remember { mutableStateOf("") }
    var passphraseConfirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val shake = rememberShakeController()

    // Resolved here during composition because stringResource is composable and cannot be called
    // from inside the click lambda.
    val errorMinLength = stringResource(Res.string.export_dialog_min_length)
    val errorMismatch = stringResource(Res.string.export_dialog_mismatch)

    // The lambda reads passphrase and passphraseConfirm through their state delegates, so it
    // always sees the latest text without listing them as keys. The keys only rebuild it when the
    // captured strings, the shake controller or the callback change.
    val onConfirmClick: () -> Unit = remember(errorMinLength, shake, errorMismatch, onConfirm) {
        {
            // Passphrase must be at least 8 characters and match its confirmation
            if (passphrase.length < 8) {
                // Length is checked before equality, so "abc" entered against "xyz" reports the
                // minimum-length message, not the mismatch.
                error = errorMinLength
                shake.reject()
            } else if (passphrase != passphraseConfirm) {
                error = errorMismatch
                shake.reject()
            } else {
                // Only reached when both checks pass, for example two identical 8-character
                // entries.
                onConfirm(passphrase)
            }
        }
    }

    NokoConfirmDialog(
        title = {
            Text(
                if (exportCount == 1) {
                    stringResource(Res.string.export_dialog_title_one)
                } else {
                    // Any count other than exactly 1, including 0, takes the counted form with
                    // exportCount filled in.
                    stringResource(Res.string.export_dialog_title_count, exportCount)
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val desc = if (exportCount == 1) {
                    stringResource(Res.string.export_dialog_desc_one)
                } else {
                    stringResource(Res.string.export_dialog_desc_count, exportCount)
                }
                Text(
                    text = desc,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                PassphraseField(
                    value = passphrase,
                    onValueChange = { passphrase = it; error = null },
                    label = stringResource(Res.string.export_dialog_passphrase),
                    shake = shake,
                    isError = error != null,
                )
                // Both fields share one shake controller and one isError flag, so a rejection
                // marks and shakes both, while the message itself appears only under this
                // confirmation field.
                PassphraseField(
                    value = passphraseConfirm,
                    onValueChange = { passphraseConfirm = it; error = null },
                    label = stringResource(Res.string.export_dialog_confirm_passphrase),
                    shake = shake,
                    isError = error != null,
                    supportingText = error,
                )
            }
        },
        confirmLabel = stringResource(Res.string.common_export),
        onConfirm = onConfirmClick,
        onDismiss = onDismiss,
    )
}
