/*
 * Shows a remote image filling a box, with a person-icon fallback drawn beneath it. The image is
 * cached in memory under its url, so another screen can pass that url as the placeholder key. With
 * a placeholder key, the fallback is dropped once the image component reports a painter. Without
 * one, the fallback always stays underneath.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest

@Composable
fun ExploreImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholderMemoryCacheKey: String? = null,
) {
    val context = LocalPlatformContext.current
    // Rebuilt only when the context, url or placeholder key changes.
    val request = remember(context, url, placeholderMemoryCacheKey) {
        ImageRequest.Builder(context)
            .data(url)
            .memoryCacheKey(url)
            .placeholderMemoryCacheKey(placeholderMemoryCacheKey)
            .build()
    }
    // Keyed on the request, so a new url resets the flag to false and the previous image's painter
    // cannot hide the fallback.
    var hasPainter by remember(request) { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The fallback stays underneath unless a cached placeholder is already painting.
        if (placeholderMemoryCacheKey == null || !hasPainter) {
            ExploreImageFallback()
        }
        // Declared after the fallback so it draws on top. onState sets the flag on every state
        // change, so a cached placeholder painter already sets it to true while loading.
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            onState = { state -> hasPainter = state.painter != null },
            contentScale = contentScale,
        )
    }
}

@Composable
private fun ExploreImageFallback() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // Decorative, so it has no content description.
        Icon(
            imageVector = Icons.Rounded.Person,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
