/*
 * Builds the character editor's hub screen. The avatar and name header writes each name edit
 * straight into the mutable draft, but only after a codepoint limit and a server byte limit both
 * accept it. Below it sits one grouped list row per CharacterSection entry, in declaration order.
 * For each row, sectionFilled picks the trailing check icon and sectionSummary picks the
 * description text. Both read the same draft fields and the wallpaper flag, so a change to what
 * counts as content in one section must be made in both functions.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.CharacterLimits
import chat.noko.model.PersonaType
import chat.noko.model.acceptsEditBytes
import chat.noko.model.acceptsEditRunes
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_hub_summary_first_message
import chat.noko.shared.resources.character_hub_summary_first_message_alts
import chat.noko.shared.resources.character_hub_summary_images
import chat.noko.shared.resources.character_hub_summary_look
import chat.noko.shared.resources.character_hub_summary_modifiers
import chat.noko.shared.resources.character_hub_summary_none
import chat.noko.shared.resources.character_hub_summary_personality
import org.jetbrains.compose.resources.stringResource

/**
 * The Character editor's hub screen: the avatar and name fields above a single
 * list of section-nav rows, each with a short summary and a checkmark once its
 * section has content.
 */
@Composable
fun CharacterHub(
    draft: CharacterDraft,
    hasWallpaper: Boolean,
    avatarFileName: String?,
    avatarPreviewBytes: ByteArray?,
    onAvatarClick: () -> Unit,
    onOpen: (CharacterSection) -> Unit,
    modifier: Modifier = Modifier,
    namePlaceholder: String? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PersonaAvatarNameFields(
                personaType = PersonaType.CHARACTER,
                avatarFileName = avatarFileName,
                onAvatarClick = onAvatarClick,
                name = draft.name,
                // The name is capped by codepoints and by the server's byte budget; an edit past
                // either is not taken unless it shortens the name.
                onNameChange = {
                    if (
                        acceptsEditRunes(it, draft.name, CharacterLimits.NAME_MAX_RUNES) &&
                        acceptsEditBytes(it, draft.name, CharacterLimits.ServerBytes.NAME)
                    ) {
                        // A rejected edit is dropped without any write, so draft.name keeps its
                        // previous value.
                        draft.name = it
                    }
                },
                namePlaceholder = namePlaceholder,
                avatarPreviewBytes = avatarPreviewBytes,
            )
        }
        NokoListGroup {
            CharacterSection.entries.forEachIndexed { idx, section ->
                val filled = sectionFilled(draft, section, hasWallpaper)
                // The row's place in the group comes from its index and the entry count, so the
                // grouping follows the enum order.
                NokoListGroupItem(nokoButtonPositionForIndex(idx, CharacterSection.entries.size)) {
                    SettingMenuItemRow(
                        title = characterSectionTitle(section),
                        description = sectionSummary(draft, section, hasWallpaper),
                        onClick = remember(onOpen, section.ordinal) { { onOpen(section) } },
                        trailingIcon = if (filled) Icons.Rounded.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                        contentPadding = nokoListItemPadding,
                        titleLines = 2,
                    )
                }
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new section will not compile until it has a branch
 * here. Text sections use isNotBlank, so whitespace-only text counts as unfilled.
 */
private fun sectionFilled(draft: CharacterDraft, section: CharacterSection, hasWallpaper: Boolean): Boolean = when (section) {
    CharacterSection.PERSONALITY -> draft.description.isNotBlank()
    CharacterSection.FIRST_MESSAGE -> draft.greeting.isNotBlank()
    CharacterSection.LOOK -> hasWallpaper
    // Any one custom modifier, required rule or blocked rule is enough to mark the section filled.
    CharacterSection.MODIFIERS -> draft.customModifiers.isNotEmpty() || draft.rules.required.isNotEmpty() || draft.rules.blocked.isNotEmpty()
    CharacterSection.IMAGES -> draft.gallery.isNotEmpty()
}

@Composable
private fun sectionSummary(draft: CharacterDraft, section: CharacterSection, hasWallpaper: Boolean): String = when (section) {
    // The text is trimmed, and blank text becomes null so the elvis operator falls back to the
    // prompt string. Newlines become spaces, so "  Kind\nshy " shows as "Kind shy".
    CharacterSection.PERSONALITY -> draft.description.trim().ifBlank { null }?.replace('\n', ' ')
        ?: stringResource(Res.string.character_hub_summary_personality)

    // A blank greeting always shows the prompt, even when alternate greetings exist. Once there
    // are clean alternates, their count replaces the greeting text, so two alternates pass 2 to
    // the resource.
    CharacterSection.FIRST_MESSAGE -> when {
        draft.greeting.isBlank() -> stringResource(Res.string.character_hub_summary_first_message)
        draft.cleanAltGreetings.isEmpty() -> draft.greeting.trim().replace('\n', ' ')
        else -> stringResource(Res.string.character_hub_summary_first_message_alts, draft.cleanAltGreetings.size)
    }

    CharacterSection.LOOK -> if (hasWallpaper) {
        stringResource(Res.string.character_hub_summary_look)
    } else {
        stringResource(Res.string.character_hub_summary_none)
    }

    // Only custom modifiers are counted. A draft whose only entry is one blocked rule takes the
    // else branch and formats the modifiers string with 0.
    CharacterSection.MODIFIERS -> {
        val count = draft.customModifiers.size
        if (count == 0 && draft.rules.required.isEmpty() && draft.rules.blocked.isEmpty()) {
            stringResource(Res.string.character_hub_summary_none)
        } else {
            stringResource(Res.string.character_hub_summary_modifiers, count)
        }
    }

    // The summary for a non-empty gallery passes the gallery's size, so three images format the
    // resource with 3.
    CharacterSection.IMAGES -> if (draft.gallery.isEmpty()) {
        stringResource(Res.string.character_hub_summary_none)
    } else {
        stringResource(Res.string.character_hub_summary_images, draft.gallery.size)
    }
}
