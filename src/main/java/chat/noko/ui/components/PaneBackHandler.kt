package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.backhandler.BackHandler
import chat.noko.core.platform.PlatformInfo
import chat.noko.ui.motion.PlatformPredictiveBackHandler
import chat.noko.ui.motion.PredictiveBackState

/** Whether the enclosing pane is currently visible; defaults to visible. */
val LocalPaneVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Multi-pane-aware back navigation wrapper. Gates on [LocalPaneVisible]: a hidden
 * pane stops consuming back-gestures.
 * Also registers swipe-back, and on Android uses predictive back when
 * [predictiveState] or [onPredictiveBack] is passed.
 */
@Composable
fun PaneBackHandler(
    enabled: Boolean,
    predictiveState: PredictiveBackState? = null,
    onPredictiveBack: (suspend () -> Unit)? = null,
    onBack: () -> Unit,
) {
    // Both the caller's flag and pane visibility must hold, so a hidden pane never consumes back
    // even when enabled is true.
    val gate = enabled && LocalPaneVisible.current
    // Predictive back is used only when the caller supplies state or a predictive callback;
    // otherwise the plain handler runs on every platform.
    if (PlatformInfo.isAndroid && (predictiveState != null || onPredictiveBack != null)) {
        PlatformPredictiveBackHandler(
            enabled = gate,
            state = predictiveState,
            onPredictiveBack = onPredictiveBack,
            onBack = onBack,
        )
    } else {
        BackHandler(enabled = gate, onBack = onBack)
    }
    // Registered in both branches with the same gate, so swipe-back follows the same enabled and
    // visibility rules.
    RegisterSwipeBack(enabled = gate, onBack = onBack)
}
