/*
 * Builds the enter and exit transitions and float animation specs for animated chat UI elements,
 * each as an extension or a function over NokoMotion. Most builders branch on reduced: when it is
 * set they return snap() specs, so the element appears or disappears in one frame. Otherwise they
 * join timed tweens or springs with +, which runs the parts in parallel. The spatial-reveal,
 * toolbar FAB and bottom bar builders have no such branch and take their timing from the motion's
 * spatial() and effects() specs.
 */
package chat.noko.ui.motion

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.TransformOrigin

fun NokoMotion.messageBubbleEnter(): EnterTransition = if (reduced) {
    fadeIn(snap())
} else {
    // The fade waits 20 ms and ends at 160 ms. The bubble scales up from 80% around a point 12%
    // across its width and halfway down, so it grows out of its left side. clip = false lets the
    // scaled content draw outside the bounds while they expand.
    fadeIn(tween(durationMillis = 140, delayMillis = 20)) +
        scaleIn(
            animationSpec = spatial(),
            initialScale = 0.80f,
            transformOrigin = TransformOrigin(0.12f, 0.5f),
        ) +
        expandVertically(tween(durationMillis = 150), clip = false)
}

fun NokoMotion.messageBubbleExit(): ExitTransition = if (reduced) {
    fadeOut(snap())
} else {
    // The fade runs from 0 to 260 ms, and the height collapse runs from 240 to 460 ms.
    // Neighbouring items close the gap only once the bubble is nearly invisible; a shorter delay
    // would slide them over a bubble that can still be seen.
    fadeOut(tween(durationMillis = 260, easing = FastOutLinearInEasing)) +
        shrinkVertically(tween(durationMillis = 220, delayMillis = 240), clip = false)
}

fun NokoMotion.composerToolsEnter(): EnterTransition = if (reduced) {
    // In reduced mode there is no fade; the height just snaps open.
    expandVertically(snap())
} else {
    // The offset lambda returns the full height, so the tools start one height below their place
    // and slide up; a 48 px row starts 48 px down. Both parts wait 80 ms.
    fadeIn(tween(durationMillis = 200, delayMillis = 80)) +
        slideInVertically(tween(durationMillis = 250, delayMillis = 80)) { it }
}

fun NokoMotion.composerToolsExit(): ExitTransition = if (reduced) {
    shrinkVertically(snap())
} else {
    fadeOut(tween(durationMillis = 170)) +
        slideOutVertically(tween(durationMillis = 200)) { it }
}

fun NokoMotion.detailsEnter(): EnterTransition = if (reduced) {
    fadeIn(snap()) + expandVertically(snap())
} else {
    fadeIn(tween(durationMillis = 200)) + expandVertically(tween(durationMillis = 200))
}

fun NokoMotion.detailsExit(): ExitTransition = if (reduced) {
    fadeOut(snap()) + shrinkVertically(snap())
} else {
    fadeOut(tween(durationMillis = 150)) + shrinkVertically(tween(durationMillis = 150))
}

fun NokoMotion.actionStripEnter(): EnterTransition = if (reduced) {
    expandVertically(snap())
} else {
    fadeIn(tween(durationMillis = 200)) + expandVertically(tween(durationMillis = 200))
}

fun NokoMotion.actionStripExit(): ExitTransition = if (reduced) {
    shrinkVertically(snap())
} else {
    // At 100 ms, the strip collapses in half the time it takes to open.
    fadeOut(tween(durationMillis = 100)) + shrinkVertically(tween(durationMillis = 100))
}

fun NokoMotion.reasoningEnter(): EnterTransition = if (reduced) {
    fadeIn(snap())
} else {
    fadeIn(tween(durationMillis = 180)) +
        expandVertically(tween(durationMillis = 220, easing = FastOutSlowInEasing))
}

fun NokoMotion.reasoningExit(): ExitTransition = if (reduced) {
    fadeOut(snap())
} else {
    // The 120 ms fade ends before the 160 ms collapse, so the content is gone before the panel
    // finishes shrinking.
    fadeOut(tween(durationMillis = 120)) +
        shrinkVertically(tween(durationMillis = 160, easing = FastOutSlowInEasing))
}

fun NokoMotion.reasoningChevronSpec(): FiniteAnimationSpec<Float> = if (reduced) {
    snap()
} else {
    // Uses the same 220 ms FastOutSlowInEasing as the expansion in reasoningEnter, so the chevron
    // and the panel height finish together when the panel opens.
    tween(durationMillis = 220, easing = FastOutSlowInEasing)
}

fun NokoMotion.detailsChevronSpec(): FiniteAnimationSpec<Float> = if (reduced) {
    snap()
} else {
    tween(durationMillis = 200)
}

fun NokoMotion.homeSelectionEnter(): EnterTransition = if (reduced) {
    expandVertically(snap())
} else {
    // Grows from the top edge while sliding in from a quarter of its height above; a 200 px block
    // starts at 200 / -4 = -50 px. The fade is delayed 80 ms, so content shows after the space
    // starts to open.
    expandVertically(
        animationSpec = tween(durationMillis = 250),
        expandFrom = Alignment.Top,
    ) + fadeIn(tween(
        durationMillis = 200,
        delayMillis = 80,
    )) + slideInVertically(
        tween(durationMillis = 250),
    ) { it / -4 }
}

fun NokoMotion.homeSelectionExit(): ExitTransition = if (reduced) {
    shrinkVertically(snap())
} else {
    shrinkVertically(
        animationSpec = tween(durationMillis = 200),
        shrinkTowards = Alignment.Top,
    ) + fadeOut(tween(durationMillis = 170)) + slideOutVertically(
        tween(durationMillis = 200),
    ) { it / -4 }
}

fun NokoMotion.pullArmedEnter(): EnterTransition = if (reduced) {
    fadeIn(snap())
} else {
    fadeIn(tween(durationMillis = 120)) + scaleIn(
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        initialScale = 0.40f,
    )
}

fun NokoMotion.pullArmedExit(): ExitTransition = if (reduced) {
    fadeOut(snap())
} else {
    fadeOut(tween(durationMillis = 100))
}

fun defaultVisibilityEnter(motion: NokoMotion): EnterTransition = with(motion) {
    if (reduced) {
        fadeIn(snap()) + expandVertically(snap())
    } else {
        // The explicit this. call resolves to a fadeIn defined on NokoMotion, not to the androidx
        // top-level fadeIn.
        this.fadeIn() + expandVertically()
    }
}

fun defaultVisibilityExit(motion: NokoMotion): ExitTransition = with(motion) {
    if (reduced) {
        fadeOut(snap()) + shrinkVertically(snap())
    } else {
        this.fadeOut() + shrinkVertically()
    }
}

/**
 * Has no reduced check; how this behaves in reduced mode depends on what effects() and spatial()
 * return.
 */
fun NokoMotion.spatialRevealEnter(): EnterTransition =
    fadeIn(effects()) + expandVertically(spatial())

fun NokoMotion.spatialRevealExit(): ExitTransition =
    fadeOut(effects()) + shrinkVertically(spatial())

fun toolbarFabEnter(motion: NokoMotion): EnterTransition = with(motion) {
    // Grows in width rather than height, so the FAB widens into place.
    fadeIn(effects()) + expandHorizontally(spatial())
}

fun toolbarFabExit(motion: NokoMotion): ExitTransition = with(motion) {
    fadeOut(effects()) + shrinkHorizontally(spatial())
}

fun bottomBarEnter(motion: NokoMotion): EnterTransition = with(motion) {
    // it / 2 starts the bar half its height below its place; a 120 px bar starts 60 px down.
    fadeIn(effects()) + slideInVertically(spatial()) { it / 2 }
}

fun bottomBarExit(motion: NokoMotion): ExitTransition = with(motion) {
    fadeOut(effects()) + slideOutVertically(spatial()) { it / 2 }
}
