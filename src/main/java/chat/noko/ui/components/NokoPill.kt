/*
 * Draws a small rounded label: a Surface supplies the shape, the fill and the content color, and a
 * padded Row inside it lays out an optional icon before the text.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Shared pill primitive — a tiny, rounded, fill-colored label with an optional
 * leading icon.
 */
@Composable
fun NokoPill(
    text: String,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(6.dp),
    textStyle: TextStyle = MaterialTheme.typography.labelSmall,
    contentPadding: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
    icon: (@Composable () -> Unit)? = null,
) {
    // Surface provides contentColor to its children as the current content color, so a Text or
    // icon that sets no color of its own takes contentColor.
    Surface(
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        modifier = modifier,
    ) {
        // The padding sits on the Row inside the Surface, so the fill extends under it;
        // spacedBy(2.dp) only adds a gap when an icon is present.
        Row(
            modifier = Modifier.padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When icon is null nothing is emitted, and the pill holds only the text.
            icon?.invoke()
            Text(text = text, style = textStyle)
        }
    }
}
