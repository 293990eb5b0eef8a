package chat.noko.ui.components

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_blocks_title
import chat.noko.shared.resources.character_gallery_title
import chat.noko.shared.resources.persona_edit_tab_identity
import chat.noko.shared.resources.persona_edit_tab_wallpaper
import org.jetbrains.compose.resources.stringResource

/** A section of the character editor. */
enum class CharacterSection { PERSONALITY, FIRST_MESSAGE, LOOK, MODIFIERS, IMAGES }

/** The title of a [CharacterSection]'s row in the character hub. */
@Composable
fun characterSectionTitle(section: CharacterSection): String = when (section) {
    CharacterSection.PERSONALITY -> stringResource(Res.string.persona_edit_tab_identity)
    // No string key exists for this title yet.
    CharacterSection.FIRST_MESSAGE -> "First message"
    CharacterSection.LOOK -> stringResource(Res.string.persona_edit_tab_wallpaper)
    CharacterSection.MODIFIERS -> stringResource(Res.string.character_blocks_title)
    CharacterSection.IMAGES -> stringResource(Res.string.character_gallery_title)
}
