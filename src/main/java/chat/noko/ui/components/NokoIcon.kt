package chat.noko.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** An [Icon] at a fixed [size]. */
@Composable
fun NokoIcon(imageVector: ImageVector, contentDescription: String?, size: Dp = 24.dp) {
    Icon(imageVector, contentDescription = contentDescription, modifier = Modifier.size(size))
}
