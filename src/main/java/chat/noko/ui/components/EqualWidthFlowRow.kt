package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays [containers] out in rows where every item takes the width of the widest one, wrapping to a
 * new row when the next item does not fit; items are 8dp apart both ways.
 */
@Composable
fun EqualWidthFlowRow(
    modifier: Modifier = Modifier,
    containers: @Composable () -> Unit,
) {
    Layout(content = containers, modifier = modifier) { measurables, constraints ->
        val gap = 8.dp.roundToPx()
        val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE
        val itemWidth = (measurables.maxOfOrNull { it.maxIntrinsicWidth(Constraints.Infinity) } ?: 0)
            .coerceAtMost(maxWidth)
        val placeables = measurables.map { it.measure(Constraints.fixedWidth(itemWidth)) }
        val perRow = if (itemWidth == 0) placeables.size.coerceAtLeast(1)
        else ((maxWidth.toLong() + gap) / (itemWidth + gap)).toInt().coerceAtLeast(1)
        val rows = placeables.chunked(perRow)
        val rowHeights = rows.map { row -> row.maxOf { it.height } }
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth
        else (rows.maxOfOrNull { it.size } ?: 0).let { n -> n * itemWidth + (n - 1).coerceAtLeast(0) * gap }
        val height = rowHeights.sum() + (rows.size - 1).coerceAtLeast(0) * gap
        layout(width.coerceAtLeast(constraints.minWidth), height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
            var y = 0
            rows.forEachIndexed { i, row ->
                var x = 0
                row.forEach { p ->
                    p.placeRelative(x, y)
                    x += itemWidth + gap
                }
                y += rowHeights[i] + gap
            }
        }
    }
}
