package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

// The CE screen's request state as its helpers (trial, checkout, key save) set it.

internal fun ceBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal fun ceNotice(notice: MutableState<String?>, value: String?) {
    notice.value = value
}

internal fun ceStartPolling(polling: MutableState<Boolean>) {
    polling.value = true
}

/** The key as it is saved: the draft without surrounding whitespace, as the Save button compares it. */
internal fun ceKeyDraft(keyDraft: MutableState<String>): String = keyDraft.value.trim()
