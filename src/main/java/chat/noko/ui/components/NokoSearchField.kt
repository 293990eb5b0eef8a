package chat.noko.ui.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction

/**
 * A single-line search field with a leading search icon. The trailing clear button shows while
 * there is a query (or an [onClose] to call): it runs [onClose] when given, else empties the query.
 * The search key releases focus through [focusManager].
 */
@Composable
fun NokoSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
    focusManager: FocusManager? = null,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        singleLine = true,
        placeholder = { Text(placeholder) },
        leadingIcon = ComposableSingletonsNokoSearchField.searchIcon,
        trailingIcon = if (query.isNotEmpty() || onClose != null) {
            {
                IconButton(
                    onClick = { if (onClose != null) onClose() else onQueryChange("") },
                    content = ComposableSingletonsNokoSearchField.clearIcon,
                )
            }
        } else {
            null
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager?.clearFocus() }),
    )
}
