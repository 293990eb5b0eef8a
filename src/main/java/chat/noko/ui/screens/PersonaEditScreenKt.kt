package chat.noko.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_draft_integrity_error
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraftLoadState
import chat.noko.ui.components.NokoErrorText
import org.jetbrains.compose.resources.stringResource
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PersonaEditScreen(
    type: PersonaType,
    editId: String?,
    onBack: () -> Unit,
    routeVisible: Boolean = true,
    registerCharacterBackHandler: ((() -> Unit) -> Unit)? = null,
) {
    if (type == PersonaType.CHARACTER) {
        val store = CharacterAuthoringDraftStore.shared
        val drafts by store.drafts.collectAsState()
        val loadState by store.loadState.collectAsState()
        // Keyed on the shared store, so initialization runs once per composition entry rather than
        // on every recomposition.
        LaunchedEffect(store) { store.initialize() }
        // The wizard only composes once drafts are READY, so existingDraft is never looked up
        // against a half-loaded list.
        when (loadState) {
            CharacterDraftLoadState.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingIndicator()
            }
            CharacterDraftLoadState.ERROR -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                NokoErrorText(stringResource(Res.string.character_draft_integrity_error))
            }
            CharacterDraftLoadState.READY -> {
                // A new character gets a fresh id that stays stable for this composition.
                val draftId = editId ?: remember { Uuid.random().toString() }
                CharacterEditWizard(
                    editId = draftId,
                    existingDraft = drafts.firstOrNull { draft -> draft.id == editId },
                    authoringStore = store,
                    routeVisible = routeVisible,
                    registerCharacterBackHandler = registerCharacterBackHandler,
                    onBack = onBack,
                )
            }
        }
    } else {
        // Every type other than CHARACTER takes the simple editor, which never touches the draft
        // store.
        PersonaSimpleEdit(editId = editId, onBack = onBack)
    }
}

/**
 * Saves the baseline as its plain String value so it fits a saved-instance bundle. Restoring wraps
 * the same string again.
 */
private val persistedEditorBaselineSaver = Saver<PersistedEditorBaseline, String>(
    save = { it.value },
    restore = { PersistedEditorBaseline(it) },
)
