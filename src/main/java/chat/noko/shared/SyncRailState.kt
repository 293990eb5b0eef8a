package chat.noko.shared

import androidx.compose.material3.WideNavigationRailState

/**
 * Drives the rail's expanded/collapsed state from [railWide].
 */
internal suspend fun syncRailState(
    railWide: Boolean,
    railState: WideNavigationRailState,
) {
    // Suspends until the rail's expand or collapse completes.
    if (railWide) railState.expand() else railState.collapse()
}
