package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.import_title_detecting
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PaneBackHandler
import org.jetbrains.compose.resources.stringResource

// Saves the import progress as a comma-separated list of completed source indices.
private val characterImportProgressSaver: Saver<CharacterImportProgress, String> = Saver(
    save = { it.completedSourceIndices.joinToString(",") },
    restore = { value ->
        CharacterImportProgress(
            completedSourceIndices = value.split(',').filter { it.isNotEmpty() }.map { it.toInt() }.toSet(),
        )
    },
)

// Selected source indices, deduplicated and sorted, that have not been imported yet.
fun pendingCharacterImportIndices(
    selected: Collection<Int>,
    progress: CharacterImportProgress,
): List<Int> =
    selected.distinct().sorted().filterNot { progress.completedSourceIndices.contains(it) }

fun characterImportNeedsCleanup(media: CharacterMediaDraft): Boolean =
    media.pendingDiscards.isNotEmpty() || media.wipeFailures.isNotEmpty()

/**
 * For operationId "a1" the key is "character-import-cleanup:a1", so each import gets its own key.
 */
fun characterImportCleanupKey(operationId: String): String =
    "character-import-cleanup:$operationId"

// Runs finish only when no media cleanup is left; returns whether it ran.
fun finishCleanupOnlyRecoveryIfClean(
    media: CharacterMediaDraft,
    finish: () -> Unit,
): Boolean {
    if (characterImportNeedsCleanup(media)) {
        return false
    }
    finish()
    return true
}

@Composable
fun CharacterImportScreen(
    operationId: String,
    bytes: ByteArray?,
    recoveryPending: Boolean = false,
    onBack: () -> Unit,
    registerBackHandler: (() -> Unit) -> Unit = { },
) {
    val initialTitle = stringResource(Res.string.import_title_detecting)
    // Keyed on the resolved string, so a resource change resets the title to the detecting text
    // and drops any title the content has set.
    val importTitle = remember(initialTitle) { mutableStateOf(initialTitle) }
    // Stays null until the content installs a handler, and while it is null every back request,
    // including the scaffold's and the system one, does nothing.
    val activeContentBackHandler = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Back requests are forwarded to whatever handler the content has installed.
    val requestBack: () -> Unit = remember { { activeContentBackHandler.value?.invoke() } }
    // requestBack is remembered without keys, so the handler is registered again only when
    // registerBackHandler itself changes.
    DisposableEffect(registerBackHandler, requestBack) {
        registerBackHandler(requestBack)
        onDispose { }
    }
    // Always enabled, so system back goes through the content handler instead of calling onBack
    // directly.
    PaneBackHandler(true, onBack = requestBack)

    NokoScreenScaffold(
        title = importTitle.value,
        onBack = requestBack,
    ) { padding ->
        characterImportScreenContent(operationId, bytes, recoveryPending
                                     , importTitle, onBack
                                     , activeContentBackHandler, padding)
    }
}
