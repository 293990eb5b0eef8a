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
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_blocks_desc
import chat.noko.shared.resources.character_blocks_untitled
import chat.noko.shared.resources.chat_settings_character_description
import chat.noko.shared.resources.explore_submit_field_greeting
import chat.noko.shared.resources.explore_submit_field_personality
import chat.noko.shared.resources.explore_submit_field_scenario
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterGalleryEditor
import chat.noko.ui.components.CharacterSection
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
                DraftField(stringResource(Res.string.chat_settings_character_description), draft.description, 4) { draft.description = it }
                DraftField(stringResource(Res.string.explore_submit_field_personality), draft.personality, 3) { draft.personality = it }
                DraftField(stringResource(Res.string.explore_submit_field_scenario), draft.scenario, 3) { draft.scenario = it }
            }

            CharacterSection.FIRST_MESSAGE -> {
                DraftField(stringResource(Res.string.explore_submit_field_greeting), draft.greeting, 4) { draft.greeting = it }
                draft.altGreetings.forEachIndexed { index, text ->
                    DraftField("${stringResource(Res.string.explore_submit_field_greeting)} ${index + 2}", text, 3) {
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

            CharacterSection.MODIFIERS -> {
                Text(stringResource(Res.string.character_blocks_desc))
                draft.customModifiers.forEachIndexed { index, modifier ->
                    TextButton(onClick = { onCustomModifierSelected(index) }) {
                        Text(modifier.tag.ifBlank { stringResource(Res.string.character_blocks_untitled) })
                    }
                }
                TextButton(onClick = onAddCustomModifier) { Text("+") }
            }

            CharacterSection.IMAGES -> CharacterGalleryEditor(
                gallery = draft.gallery,
                onChange = { index, image -> draft.gallery[index] = image },
                onRemove = onMediaSlotSelected,
                onAdd = onPickGalleryImage,
            )
        }
    }
}

@Composable
private fun DraftField(label: String, value: String, minLines: Int, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        minLines = minLines,
        modifier = Modifier.fillMaxWidth(),
    )
}
