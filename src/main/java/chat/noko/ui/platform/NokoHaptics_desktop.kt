package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Desktop has no haptic engine — every method is a silent no-op. */
@Composable
fun rememberNokoHaptics(): NokoHaptics = remember { NokoHaptics() }
