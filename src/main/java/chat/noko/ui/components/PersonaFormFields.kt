/*
 * Lays out the persona editor form as one centred column, 16 dp apart: the shared avatar-and-name
 * block on top and a multi-line description field below. The form holds no state of its own. Every
 * value arrives as a parameter, and every edit or tap goes straight back out through the matching
 * callback. The caller therefore owns the draft and must pass the updated name and description
 * back in for the fields to change.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.chat_settings_character_description
import chat.noko.shared.resources.chat_settings_character_name
import org.jetbrains.compose.resources.stringResource

/**
 * The persona editor's form: the avatar (tap to change it) with the name field, then the
 * description. [avatarDescriptor] is the avatar's file name, null when there is none.
 */
@Composable
fun PersonaFormFields(
    type: PersonaType,
    avatarDescriptor: String?,
    onAvatarClick: () -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This form never supplies preview bytes, only the avatar file name. The name field's
        // placeholder is the character-name string.
        PersonaAvatarNameFields(
            personaType = type,
            avatarFileName = avatarDescriptor,
            onAvatarClick = onAvatarClick,
            name = name,
            onNameChange = onNameChange,
            namePlaceholder = stringResource(Res.string.chat_settings_character_name),
            avatarPreviewBytes = null,
        )
        // minLines = 4 keeps the description box at least four lines tall, even when it is empty.
        OutlinedTextField(
            value = description,
            onValueChange = onDescriptionChange,
            label = { Text(stringResource(Res.string.chat_settings_character_description)) },
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
