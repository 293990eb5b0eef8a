package chat.noko.ui.motion

import androidx.compose.runtime.Composable

// No-op on desktop.
@Composable
internal fun PlatformPredictiveBackHandler(
    enabled: Boolean,
    state: PredictiveBackState?,
    onPredictiveBack: (suspend () -> Unit)?,
    onBack: () -> Unit
) {
}
