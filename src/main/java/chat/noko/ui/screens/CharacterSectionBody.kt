package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.CharacterLimits
import chat.noko.model.acceptsEditBytes
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.chat_settings_character_description
import chat.noko.shared.resources.explore_submit_field_greeting
import chat.noko.shared.resources.explore_submit_field_personality
import chat.noko.shared.resources.explore_submit_field_scenario
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterGalleryEditor
import chat.noko.ui.components.CharacterSection
import chat.noko.ui.components.ChatPreviewCard
import chat.noko.ui.components.CustomModifierEditor
import chat.noko.ui.components.WallpaperPickerRow
import org.jetbrains.compose.resources.stringResource

/**
 * The detail canvas of one [CharacterSection] opened from the character hub: the draft fields the
 * section covers, with the media actions handed in by the editor.
 */
@Composable
internal fun CharacterSectionBody(
    section: CharacterSection,
    draft: CharacterDraft,
    avatarPath: String?,
    wallpaperPath: String?,
    onPickWallpaper: suspend (ByteArray) -> Unit,
    onRemoveWallpaper: () -> Unit,
    onCustomModifierSelected: (Int) -> Unit,
    onAddCustomModifier: () -> Unit,
    onPickGalleryImage: () -> Unit,
    onMediaSlotSelected: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (section) {
            CharacterSection.PERSONALITY -> {
                DraftField(stringResource(Res.string.chat_settings_character_description), draft.description, 4, CharacterLimits.ServerBytes.DESCRIPTION) { draft.description = it }
                DraftField(stringResource(Res.string.explore_submit_field_personality), draft.personality, 3, CharacterLimits.ServerBytes.PERSONALITY) { draft.personality = it }
                DraftField(stringResource(Res.string.explore_submit_field_scenario), draft.scenario, 3, CharacterLimits.ServerBytes.SCENARIO) { draft.scenario = it }
            }

            CharacterSection.FIRST_MESSAGE -> {
                ChatPreviewCard(
                    characterName = draft.name,
                    avatarModel = avatarPath,
                    greeting = draft.greeting,
                    wallpaperModel = wallpaperPath,
                )
                DraftField(stringResource(Res.string.explore_submit_field_greeting), draft.greeting, 4, CharacterLimits.ServerBytes.GREETING) { draft.greeting = it }
                draft.altGreetings.forEachIndexed { index, text ->
                    DraftField("${stringResource(Res.string.explore_submit_field_greeting)} ${index + 2}", text, 3, CharacterLimits.ServerBytes.ALT_GREETING) {
                        draft.altGreetings[index] = it
                    }
                }
                TextButton(onClick = { draft.altGreetings.add("") }) { Text("+") }
            }

            CharacterSection.LOOK -> WallpaperPickerRow(
                previewModel = wallpaperPath,
                onPicked = onPickWallpaper,
                onRemove = onRemoveWallpaper,
            )

            CharacterSection.MODIFIERS -> CustomModifierEditor(
                modifiers = draft.customModifiers,
                onEdit = onCustomModifierSelected,
                onAdd = onAddCustomModifier,
            )

            CharacterSection.IMAGES -> CharacterGalleryEditor(
                gallery = draft.gallery,
                onChange = { index, image -> draft.gallery[index] = image },
                onRemove = onMediaSlotSelected,
                onAdd = onPickGalleryImage,
            )
        }
    }
}

// An edit that would take the field past the server's UTF-8 byte budget is not taken, unless it
// shortens the text.
@Composable
private fun DraftField(label: String, value: String, minLines: Int, maxBytes: Int, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { if (acceptsEditBytes(it, value, maxBytes)) onChange(it) },
        label = { Text(label) },
        minLines = minLines,
        modifier = Modifier.fillMaxWidth(),
    )
}
