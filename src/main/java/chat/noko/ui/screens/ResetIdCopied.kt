package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Revert the "id copied" confirmation after 1.5s
internal suspend fun resetIdCopied(idCopied: MutableState<Boolean>) {
    // Does nothing when not copied, so an unchanged false state starts no delay.
    if (idCopied.value) {
        delay(1500)
        idCopied.value = false
    }
}
