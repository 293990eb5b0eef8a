package chat.noko.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import chat.noko.ui.motion.ShakeController
import chat.noko.ui.theme.nokoFieldShape
import chat.noko.ui.util.DateMask
import chat.noko.ui.util.dateVisualTransformation
import chat.noko.ui.util.sanitizeNicknameInput

/**
 * The shared nickname field: input is sanitised before it reaches [onValueChange],
 * and [error] replaces [hint] as supporting text when set. [shake] drives the
 * offset modifier so the field can wiggle.
 */
@Composable
fun NicknameField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    error: String?,
    shake: ShakeController,
    modifier: Modifier = Modifier
) {
    // The sanitised string goes up, not the raw edit, so the caller's state never holds
    // unsanitised text. The field always shows the hint or the error, so its height stays the same
    // when an error appears. shake.offsetModifier is applied after fillMaxWidth so the whole field
    // moves.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(sanitizeNicknameInput(it)) },
        modifier = modifier
            .fillMaxWidth()
            .then(shake.offsetModifier),
        label = { Text(label) },
        supportingText = {
            Text(
                text = error ?: hint,
                color = if (error != null) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        isError = error != null,
        singleLine = true,
        shape = nokoFieldShape
    )
}

/**
 * The shared birthday field: keeps digits only, at most eight, and shows them
 * through the date visual transformation with a number keyboard.
 */
@Composable
fun BirthdayField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    error: String?,
    shake: ShakeController,
    modifier: Modifier = Modifier
) {
    // Filtering runs before take(8), so pasted text such as "2001-02-03" becomes "20010203" rather
    // than being cut mid-date. The stored value is always raw digits; separators only ever come
    // from dateVisualTransformation, whose offsets must match this eight-digit limit.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(DateMask.DIGITS)) },
        modifier = modifier
            .fillMaxWidth()
            .then(shake.offsetModifier),
        label = { Text(label) },
        placeholder = { Text("DD/MM/YYYY") },
        supportingText = {
            Text(
                text = error ?: hint,
                color = if (error != null) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        isError = error != null,
        visualTransformation = dateVisualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = nokoFieldShape
    )
}

/**
 * The shared passphrase field. Input is masked with PasswordVisualTransformation
 * and edits longer than 256 characters are ignored.
 */
@Composable
fun PassphraseField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    shake: ShakeController,
    isError: Boolean = false,
    supportingText: String? = null,
    modifier: Modifier = Modifier
) {
    // Edits that would make the text longer than 256 characters are dropped whole, not truncated,
    // so a long paste leaves the field unchanged; a value already over the limit only takes an
    // edit that brings it to 256 or fewer. The supporting-text slot is passed as null when there
    // is no text, so the field reserves no space below it.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= 256) onValueChange(it) },
        modifier = modifier
            .fillMaxWidth()
            .then(shake.offsetModifier),
        label = { Text(label) },
        supportingText = supportingText?.let { { Text(it) } },
        isError = isError,
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        shape = nokoFieldShape
    )
}
