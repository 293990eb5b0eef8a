/*
 * Desktop offers no language settings opener, so callers receive null.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable

@Composable
fun rememberLanguageSettingsOpener(): (() -> Unit)? = null
