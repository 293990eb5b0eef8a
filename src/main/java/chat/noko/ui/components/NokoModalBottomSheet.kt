package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The app's sheet state: the sheet opens fully, with no half-expanded stop. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberNokoSheetState(): SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

/** The app's modal bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NokoModalBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberNokoSheetState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismissRequest, sheetState = sheetState, content = content)
}

/** A sheet's body: an optional title over [content], padded off the sheet edges. */
@Composable
fun SheetContentColumn(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (title != null) Text(title, style = MaterialTheme.typography.titleLarge)
        content()
    }
}
