/*
 * Lays out settings content in a full-size vertically scrolling column, with top and horizontal
 * padding fixed around the viewport and bottom space inside the scroll so the last item can clear
 * the bottom bar.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScrollColumn(
    padding: PaddingValues,
    modifier: Modifier = Modifier,
    spacing: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val bottomInset = LocalNokoBottomBarInset.current

    // Padding before verticalScroll stays fixed around the viewport, while the bottom padding
    // after it becomes trailing scroll content; with zero scaffold bottom padding and a 56dp
    // inset, that end space is 72dp.
    Column(
        modifier
            .fillMaxSize()
            .padding(top = padding.calculateTopPadding())
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp + padding.calculateBottomPadding() + bottomInset),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
