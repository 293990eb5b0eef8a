/*
 * Gives screens a way to register a back action that an iOS left-edge swipe triggers.
 * SwipeBackHost creates one dispatcher per host, publishes it through a composition local, and
 * overlays a thin touch strip on the content. RegisterSwipeBack adds an entry to that dispatcher
 * while the caller stays in composition and removes it on dispose. During each gesture the strip
 * asks the dispatcher for its top enabled entry and calls that entry's onBack once the finger has
 * moved far enough right.
 */
package chat.noko.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

import chat.noko.core.platform.PlatformInfo
import chat.noko.ui.platform.rememberNokoHaptics

// Width of the left-edge touch strip and the horizontal distance that triggers back.
private const val EDGE_STRIP_DP = 24

private const val COMMIT_DISTANCE_DP = 96

/**
 * Defaults to null, so RegisterSwipeBack returns early in any composition not wrapped by an iOS
 * SwipeBackHost.
 */
val LocalSwipeBackDispatcher: ProvidableCompositionLocal<SwipeBackDispatcher?> =
    staticCompositionLocalOf { null }

/**
 * Registers [onBack] as what a left-edge swipe should do while [enabled] is true.
 * No-op when called outside a [SwipeBackHost] (which only provides a dispatcher on iOS).
 */
@Composable
fun RegisterSwipeBack(enabled: Boolean, onBack: () -> Unit) {
    val dispatcher = LocalSwipeBackDispatcher.current ?: return
    // Keyed only on the dispatcher, so the same entry survives recompositions; the next two lines
    // copy in the latest flag and lambda instead of registering again.
    val entry = remember(dispatcher) { SwipeBackDispatcher.Entry(enabled, onBack) }
    entry.enabled = enabled
    entry.onBack = onBack
    // Adds the entry once per dispatcher and entry pair, and removes it when the caller leaves
    // composition or the dispatcher changes.
    DisposableEffect(dispatcher, entry) {
        dispatcher.entries.add(entry)
        onDispose { dispatcher.entries.remove(entry) }
    }
}

/**
 * Provides a [SwipeBackDispatcher] to [content] and overlays an invisible edge-swipe
 * detector on iOS — [content] passes through untouched everywhere else.
 */
@Composable
fun SwipeBackHost(content: @Composable () -> Unit) {
    if (!PlatformInfo.isIos) {
        content()
        return
    }
    val dispatcher = remember { SwipeBackDispatcher() }
    CompositionLocalProvider(LocalSwipeBackDispatcher provides dispatcher) {
        Box(Modifier.fillMaxSize()) {
            content()
            // Placed after content, so the strip is drawn above it and receives touches inside the
            // strip first.
            EdgeSwipeOverlay(dispatcher)
        }
    }
}

@Composable
private fun BoxScope.EdgeSwipeOverlay(dispatcher: SwipeBackDispatcher) {
    val haptics = rememberNokoHaptics()
    // Invisible strip along the left edge, placed above the content.
    Box(
        Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .width(EDGE_STRIP_DP.dp)
            .pointerInput(dispatcher) {
                val commitPx = COMMIT_DISTANCE_DP.dp.toPx()
                val slop = viewConfiguration.touchSlop
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Skip gestures another handler has already consumed.
                    if (down.isConsumed) return@awaitEachGesture
                    down.consume()
                    var totalHorizontal = 0f
                    var dominant: PointerId? = down.id
                    var committed = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // The enabled entry is looked up again on every event, so if none is
                        // enabled the gesture ends, and the entry found on the final event is the
                        // one whose onBack runs.
                        val entry = dispatcher.topEnabled() ?: break
                        val changes = event.changes
                        val alive = changes.filter { it.pressed }
                        if (alive.isEmpty()) break
                        // If the tracked finger lifts, tracking moves to the first finger still
                        // down, and its movement keeps adding to the same total.
                        if (dominant !in alive.map { it.id }) dominant = alive.first().id
                        totalHorizontal += alive.first { it.id == dominant }.positionChange().x
                        // Once the total passes touch slop, the gesture is claimed: every change
                        // is consumed from then on, so content underneath stops reacting.
                        if (totalHorizontal >= slop) {
                            committed = true
                            changes.forEach { it.consume() }
                        }
                        // Any event in which no pressed pointer moved right ends the gesture,
                        // including one with no movement at all.
                        if (alive.none { it.positionChange().x > 0f }) break
                        // Example: at density 3 the commit distance is 288 px, so rightward moves
                        // of 100, 100 and 90 px total 290 and trigger back.
                        if (committed && totalHorizontal >= commitPx) {
                            haptics.selection()
                            entry.onBack()
                            break
                        }
                    }
                }
            },
    )
}
