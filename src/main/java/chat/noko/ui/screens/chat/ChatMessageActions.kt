package chat.noko.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.chat_report
import chat.noko.shared.resources.chat_report_hint
import chat.noko.shared.resources.chat_report_title
import chat.noko.shared.resources.chat_rewind
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_more
import chat.noko.shared.resources.explore_report_send
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.screens.submitReport
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** A message's less used actions: rewind the chat to it, and report a character's reply. */
@Composable
internal fun MessageMoreMenu(onRewind: (() -> Unit)?, onReport: (() -> Unit)?) {
    if (onRewind == null && onReport == null) return
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(32.dp).testTag("chat_message_more")) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(Res.string.common_more), modifier = Modifier.size(16.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            onRewind?.let {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.chat_rewind)) },
                    leadingIcon = { Icon(Icons.Filled.History, contentDescription = null) },
                    onClick = { open = false; it() },
                )
            }
            onReport?.let {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.chat_report)) },
                    leadingIcon = { Icon(Icons.Filled.Flag, contentDescription = null) },
                    onClick = { open = false; it() },
                )
            }
        }
    }
}

/**
 * Asks why [reportedContent] is reported and sends it; a blank reason can't be sent. A failed send
 * keeps the dialog open with the error; a sent report closes it by clearing [reportTarget].
 */
@Composable
internal fun ChatReportDialog(
    reportedContent: String,
    modelId: State<String>,
    reportTarget: MutableState<String?>,
) {
    val haptics = rememberNokoHaptics()
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!sending.value) reportTarget.value = null },
        title = { Text(stringResource(Res.string.chat_report_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = reason.value,
                    onValueChange = { reason.value = it; error.value = null },
                    placeholder = { Text(stringResource(Res.string.chat_report_hint)) },
                    minLines = 3,
                    modifier = Modifier.testTag("chat_report_reason"),
                )
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("chat_report_error"))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    sending.value = true
                    error.value = null
                    scope.launch { submitReport(reportedContent, haptics, modelId, reason, reportTarget, error, sending) }
                },
                enabled = reason.value.isNotBlank() && !sending.value,
                modifier = Modifier.testTag("chat_report_send"),
            ) { Text(stringResource(Res.string.explore_report_send)) }
        },
        dismissButton = {
            TextButton(onClick = { reportTarget.value = null }, enabled = !sending.value) {
                Text(stringResource(Res.string.common_cancel))
            }
        },
    )
}
