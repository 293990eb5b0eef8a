package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import chat.noko.model.PersonaEntry

/**
 * Remembers a [CharacterDraft] keyed to the target character id. The draft is seeded
 * from [existing] (or a default when `null`) and re-seeds whenever the target changes,
 * so opening a different character always starts clean.
 *
 * Optional [initial] pre-fills the draft once for this [draftId]; when null the draft
 * seeds from [existing] if present, else defaults.
 */
@Composable
fun rememberCharacterDraft(
    existing: PersonaEntry?,
    draftId: String = existing?.id ?: "new",
    initial: CharacterDraftSnapshot? = null,
): CharacterDraft {
    // Keyed on draftId, so a new id builds a fresh draft and discards unsaved edits for the old
    // one.
    val draft = remember(draftId) {
        val seed = when {
            initial != null -> initial
            existing != null -> existing.toDraftSnapshot()
            else -> CharacterDraftSnapshot()
        }
        CharacterDraft(seed)
    }

    // Records which character the draft was seeded from, so the effect below does not reload over
    // edits.
    var loadedId by remember(draftId) { mutableStateOf(existing?.id) }

    LaunchedEffect(existing?.id) {
        val target = existing ?: return@LaunchedEffect
        // An explicit initial snapshot wins; the target's data never overwrites it.
        if (initial == null && loadedId != target.id) {
            draft.apply(target.toDraftSnapshot())
            loadedId = target.id
        }
    }

    return draft
}

/**
 * Tagline is not mapped and stays empty; null greeting and example dialogue become empty strings.
 */
internal fun PersonaEntry.toDraftSnapshot() = CharacterDraftSnapshot(
    name = name,
    description = description,
    personality = personality,
    scenario = scenario,
    greeting = greetingMessage.orEmpty(),
    exampleDialogue = exampleDialogue.orEmpty(),
    altGreetings = alternateGreetings,
    requiredModifiers = requiredModifiers,
    blockedModifiers = blockedModifiers,
    customModifiers = customModifiers,
    gallery = gallery,
)

/** The trimmed greeting text, or null when blank. */
internal fun CharacterDraft.trimmedGreeting(): String? = greeting.trim().takeIf { it.isNotBlank() }

/** The trimmed example dialogue, or null when blank. */
internal fun CharacterDraft.trimmedExample(): String? = exampleDialogue.trim().takeIf { it.isNotBlank() }
