/*
 * Builds grouped list sections: a full-width column with an optional label, whose items are
 * surfaces shaped by their NokoButtonPosition. The first and last items round their outer corners
 * at 24dp, joined edges stay at 6dp, and the 2dp column spacing leaves a thin seam between items.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Meant for item content to apply; the Surface below adds no padding of its own.
 */
val nokoListItemPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)

/**
 * The four-argument form takes topStart, topEnd, bottomEnd, bottomStart, so Leading rounds only
 * its top and Trailing only its bottom; three items would be Leading, Middle, Trailing.
 */
fun nokoListItemShape(position: NokoButtonPosition): Shape {
    return when (position) {
        NokoButtonPosition.Single -> RoundedCornerShape(24.dp)
        NokoButtonPosition.Leading -> RoundedCornerShape(24.dp, 24.dp, 6.dp, 6.dp)
        NokoButtonPosition.Middle -> RoundedCornerShape(6.dp)
        NokoButtonPosition.Trailing -> RoundedCornerShape(6.dp, 6.dp, 24.dp, 24.dp)
    }
}

@Composable
fun NokoListGroup(
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With a null title no label is drawn, and the first item sits at the column's top.
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }

        content()
    }
}

@Composable
fun NokoListGroupItem(
    position: NokoButtonPosition,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = nokoListItemShape(position),
        color = MaterialTheme.colorScheme.surfaceContainer,
        content = content,
    )
}
