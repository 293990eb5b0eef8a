package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * The signed-in account's round avatar: the uploaded picture when there is one, drawn over the
 * initials of [displayName] ([initialsInCircle] high). A new [avatarKey] reloads the picture.
 */
@Composable
fun AccountAvatar(
    avatarUrl: String?,
    avatarKey: String?,
    displayName: String,
    sizeDp: Int,
    initialsInCircle: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        val initials = displayName.split(' ').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }
        Text(
            initials,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = with(LocalDensity.current) { initialsInCircle.toSp() },
        )
        if (avatarUrl != null) {
            key(avatarKey) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = displayName,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
