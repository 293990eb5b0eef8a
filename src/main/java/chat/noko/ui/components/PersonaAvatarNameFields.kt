package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaType
import chat.noko.ui.platform.rememberNokoHaptics
import coil3.compose.AsyncImage

/**
 * The avatar (tap to change it) above the name field of a persona or character editor. A freshly
 * picked [avatarPreviewBytes] shows in place of the stored [avatarFileName].
 */
@Composable
fun PersonaAvatarNameFields(
    personaType: PersonaType,
    avatarFileName: String?,
    onAvatarClick: () -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    namePlaceholder: String?,
    avatarPreviewBytes: ByteArray?,
) {
    val haptics = rememberNokoHaptics()
    Box(
        Modifier
            .size(96.dp)
            .clip(CircleShape)
            .clickable { haptics.tap(); onAvatarClick() },
    ) {
        if (avatarPreviewBytes != null) {
            AsyncImage(
                model = avatarPreviewBytes,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            NokoAvatar(
                name = name,
                avatarFileName = avatarFileName,
                fallbackIcon = if (personaType == PersonaType.CHARACTER) Icons.Rounded.Pets else Icons.Rounded.Person,
                size = 96,
            )
        }
    }
    OutlinedTextField(
        value = name,
        onValueChange = onNameChange,
        placeholder = namePlaceholder?.let { { Text(it) } },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
