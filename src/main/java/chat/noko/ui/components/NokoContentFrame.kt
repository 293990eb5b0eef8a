package chat.noko.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Screen content fills its pane but keeps a readable width, centred, on wide windows. */
fun Modifier.nokoContentFrame(): Modifier =
    this.fillMaxSize()
        .wrapContentWidth(Alignment.CenterHorizontally)
        .widthIn(max = 720.dp)
        .fillMaxWidth()
