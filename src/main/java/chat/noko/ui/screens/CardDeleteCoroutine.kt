/*
 * Deletes one character card as a suspend function object run with a CoroutineScope, updating
 * shared Compose states: a busy flag, the card list, the pending-delete selection and an error
 * message.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.ExploreApiException
import chat.noko.core.api.MineCard
import chat.noko.core.auth.AuthManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.my_characters_error_delete
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.getString

internal class CardDeleteCoroutine(
    private val api: ExploreApi,
    private val card: MineCard,
    private val deleting: MutableState<Boolean>,
    private val cards: MutableState<List<MineCard>>,
    private val pendingDelete: MutableState<MineCard?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        deleting.value = true
        try {
            // With no token the delete is skipped: the list stays unchanged and no error is set,
            // but the pending selection is still cleared.
            val token = AuthManager.ensureFreshAccess()
            if (token != null) {
                api.deleteCharacter(token, card.id)
                // Runs only after the server call returns, so a thrown error leaves the list
                // unchanged.
                cards.value = cards.value.filterNot { it.id == card.id }
            }
            pendingDelete.value = null
        } catch (t: Throwable) {
            // Only an ExploreApiException's own message is shown; other throwables fall back to
            // the localized delete error.
            error.value = (t as? ExploreApiException)?.message ?: getString(Res.string.my_characters_error_delete)
            pendingDelete.value = null
        } finally {
            deleting.value = false
        }
    }
}
