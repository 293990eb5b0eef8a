/*
 * Draws circular persona avatars and overlapping rows of them. Both NokoAvatar overloads end in
 * the name-based one. It shows the stored avatar image when a file name is given, and otherwise
 * the fallback icon, either bare or on a tinted circle. NokoAvatarStack lays out any number of
 * items with negative spacing, and CastAvatarStack feeds it at most three cast members.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import chat.noko.core.AvatarStorage
import chat.noko.model.PersonaEntry
import coil3.compose.AsyncImage

/**
 * Fraction of the avatar size by which neighbours overlap; for size 40 the spacing is -28 dp, so
 * each avatar shows 12 dp past the previous one.
 */
private const val AVATAR_STACK_OVERLAP = 0.7f

@Composable
fun NokoAvatar(
    entry: PersonaEntry?,
    fallbackIcon: ImageVector,
    size: Int,
    hasSurface: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Passes on only the name and file name; a null entry makes both null, so the fallback icon is
    // drawn.
    NokoAvatar(
        name = entry?.name,
        avatarFileName = entry?.avatarFileName,
        fallbackIcon = fallbackIcon,
        size = size,
        hasSurface = hasSurface,
        modifier = modifier
    )
}

@Composable
fun NokoAvatarStack(
    count: Int,
    size: Int,
    modifier: Modifier = Modifier,
    item: @Composable (index: Int) -> Unit
) {
    // Negative spacing makes the avatars overlap; earlier items are drawn on top.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy((-size * AVATAR_STACK_OVERLAP).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // zIndex is count minus index, so with count 3 the indices 0, 1 and 2 get 3, 2 and 1.
        repeat(count) { index ->
            Box(modifier = Modifier.zIndex((count - index).toFloat())) {
                item(index)
            }
        }
    }
}

@Composable
fun CastAvatarStack(
    cast: List<PersonaEntry>,
    size: Int,
    modifier: Modifier = Modifier,
    avatarModifier: Modifier = Modifier
) {
    // Only the first three members are shown; an empty cast gives count 0 and an empty row.
    val shown = cast.take(3)
    NokoAvatarStack(count = shown.size, size = size, modifier = modifier) { index ->
        NokoAvatar(
            entry = shown[index],
            fallbackIcon = Icons.Rounded.SmartToy,
            size = size,
            modifier = avatarModifier
        )
    }
}

@Composable
fun NokoAvatar(
    name: String?,
    avatarFileName: String?,
    fallbackIcon: ImageVector,
    size: Int,
    hasSurface: Boolean = true,
    modifier: Modifier = Modifier
) {
    // requiredSize ignores the incoming constraints, so the avatar stays size dp even in a smaller
    // slot.
    Box(
        modifier = modifier.requiredSize(size.dp).clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A file name takes precedence, so the image is drawn whatever hasSurface says.
        when {
            avatarFileName != null -> {
                // The file name is resolved through AvatarStorage and handed to Coil as a path
                // string, and the name serves as its content description.
                val path = AvatarStorage.getPath(avatarFileName).toString()
                AsyncImage(
                    model = path,
                    contentDescription = name,
                    modifier = Modifier.size(size.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            !hasSurface -> {
                // The icon is half the avatar size by integer division, so 41 gives 20 dp.
                Icon(
                    imageVector = fallbackIcon,
                    contentDescription = null,
                    modifier = Modifier.size((size / 2).dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            else -> {
                // Fills the full circle with surfaceContainerHigh behind the centred icon.
                Surface(
                    modifier = Modifier.size(size.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = fallbackIcon,
                            contentDescription = null,
                            modifier = Modifier.size((size / 2).dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
