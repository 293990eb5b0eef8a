/*
 * Hosts the settings navigation stack and picks one of two layouts from the available width. At
 * 840dp and wider, the settings list sits beside a detail pane that renders the top of the stack,
 * and the list animates between full width and 360dp as that pane opens and closes. Narrower
 * screens wrap the top route and its parent as SettingsPaneTarget values and keep them in
 * SettingsPaneSlots. Each occupied slot is drawn as a full-size pane, positioned by NokoPaneMotion
 * or, during a predictive back gesture, by the predictive-back modifiers. Both layouts send back
 * presses through finishImportOrPop with the import and edit handler state, and the stack must be
 * non-empty because the narrow layout reads stack.last().
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import chat.noko.ui.CharacterImportAcknowledgeDecision
import chat.noko.ui.CharacterImportExitPath
import chat.noko.ui.CharacterImportRequest
import chat.noko.ui.components.LocalBackLabel
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.motion.motionFadeIn
import chat.noko.ui.motion.motionFadeOut
import chat.noko.ui.motion.paneResizeSpec
import chat.noko.ui.motion.predictiveBackEnter
import chat.noko.ui.motion.predictiveBackExit
import chat.noko.ui.motion.rememberNokoPaneMotion
import chat.noko.ui.motion.rememberPredictiveBackState
import chat.noko.ui.theme.nokoSubtleDividerColor

@Composable
private fun AnimatedVisibilityScope.SettingsDetailPane(
    detail: SettingsRoute?,
    lastDetail: MutableState<SettingsRoute?>,
    stack: SnapshotStateList<SettingsRoute>,
    renderRoute: @Composable (SettingsRoute, Boolean) -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        VerticalDivider(color = nokoSubtleDividerColor())
        // Take the remaining width beside the divider, at full height.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Fall back to the last shown detail route when there is no current one.
            val shown = detail ?: lastDetail.value
            shown?.let { route ->
                // The label for this detail is the route behind it on the stack (the
                // route we return to).
                val behind = stack.getOrNull(stack.lastIndex - 1)
                CompositionLocalProvider(LocalBackLabel provides backLabelFor(behind)) {
                    renderRoute(route, /* isCurrent = */ true)
                }
            }
        }
    }
}

/**
 * Horizontal offset of a pane slot: during a predictive back gesture the participant
 * stays in place and other panes are parked at the pane width; otherwise parked panes
 * sit at the pane width and the rest follow the pane motion.
 */
private fun Density.settingsPaneOffset(
    settingsPredictiveActive: Boolean,
    predictiveParticipant: Boolean,
    widthPx: Int,
    paneMotion: NokoPaneMotion,
    slot: Int,
    paneSlots: SettingsPaneSlots,
): IntOffset {
    // Example with a 1080px pane: during a gesture, a non-participant lands at x = 1080, fully off
    // screen to the right, and a parked slot gets the same value outside a gesture. The call site
    // already handles predicting participants itself, so in this file the first branch only covers
    // direct callers.
    val parkedOffset = when {
        settingsPredictiveActive && predictiveParticipant -> 0
        settingsPredictiveActive -> widthPx
        paneMotion.paneParked(slot, paneSlots.selectedSlot) -> widthPx
        else -> paneMotion.offsetPx(paneSlots.position(slot), widthPx)
    }

    return IntOffset(
        x = parkedOffset,
        y = 0,
    )
}

/**
 * Styles a pane's layer. During a predictive gesture, participants are shown opaque and unscaled
 * while every other pane is hidden with alpha 0. Otherwise the pane motion sets the layer for this
 * slot.
 */
private fun GraphicsLayerScope.settingsPaneGraphics(
    settingsPredictiveActive: Boolean,
    predictiveParticipant: Boolean,
    paneMotion: NokoPaneMotion,
    slot: Int,
) {
    if (settingsPredictiveActive) {
        alpha = if (predictiveParticipant) 1f else 0f
        scaleX = 1f
        scaleY = 1f
    } else {
        paneMotion.applyTo(this, slot)
    }
}

@Composable
private fun SettingsPaneContent(
    renderRoute: @Composable (SettingsRoute, Boolean) -> Unit,
    shown: SettingsPaneTarget,
    isCurrent: Boolean,
) {
    renderRoute(shown.route, isCurrent)
}

// Wide screens show the settings list beside the detail pane; narrow screens
// stack the routes as sliding panes with predictive back.
@Composable
internal fun BoxWithConstraintsScope.SettingsNavHostContent(
    stack: SnapshotStateList<SettingsRoute>,
    topRoute: SettingsRoute,
    characterEditBackHandler: MutableState<Pair<SettingsRoute.PersonaEdit, () -> Unit>?>,
    characterImportBackHandler: MutableState<Pair<SettingsRoute.CharacterImport, () -> Unit>?>,
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    externalImportRequestId: String?,
    externalImportPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    onBottomBarHidden: (Boolean) -> Unit,
    renderRoute: @Composable (SettingsRoute, Boolean) -> Unit,
    navigateFromRoot: (SettingsRootDestination) -> Unit,
) {
    // 840dp is the width cutoff between the side-by-side layout and the sliding-pane layout;
    // maxWidth comes from the enclosing BoxWithConstraints, so crossing it on resize switches
    // layouts on the next composition.
    if (maxWidth >= 840.dp) {
        // The WIDE_BACK path tells finishImportOrPop that the back came from the side-by-side
        // layout and not from the narrow one.
        val onBack: () -> Unit = {
            finishImportOrPop(
                top = topRoute,
                characterEditBackHandler = characterEditBackHandler,
                stack = stack,
                onBottomBarHidden = onBottomBarHidden,
                characterImportBackHandler = characterImportBackHandler,
                onExternalImportFinished = onExternalImportFinished,
                externalImportRequestId = externalImportRequestId,
                externalImportPending = externalImportPending,
                internalImportRequest = internalImportRequest,
                externalPromotionFromId = externalPromotionFromId,
                path = CharacterImportExitPath.WIDE_BACK,
            )
        }
        // With only the root on the stack there is nothing to pop, so back handling is left to
        // whatever sits outside this host.
        PaneBackHandler(enabled = stack.size > 1, onBack = onBack)

        val showPane = stack.size > 1
        // Remembers the most recent detail route so the pane still has content while its exit fade
        // runs after the stack has shrunk to the root.
        var lastDetail by remember { mutableStateOf<SettingsRoute?>(null) }
        val activeDetail = if (showPane) stack.last() else null
        // This is updated during composition on every pass with an open pane, so lastDetail always
        // matches the route shown before a close.
        if (activeDetail != null) {
            lastDetail = activeDetail
        }
        // Example in a 1000dp window: opening a detail animates the list from 1000dp to 360dp, and
        // closing it animates back to 1000dp with the motion's resize spec.
        val listWidth by animateDpAsState(
            targetValue = if (showPane) 360.dp else maxWidth,
            animationSpec = paneResizeSpec(LocalNokoMotion.current),
        )

        // The settled detail width, such as 640dp for a 1000dp window, stays fixed while the list
        // width animates.
        val detailWidth = maxWidth - 360.dp
        Row(modifier = Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .width(listWidth)
                    .fillMaxHeight(),
            ) {
                SettingsScreen(
                    onNavigate = navigateFromRoot,
                    activeDestination = settingsRootDestination(stack.getOrNull(1)),
                )
            }
            // The detail is laid out at its settled width (the window less the 360dp list) and
            // clipped while the list shrinks, so it is never measured at the near-zero widths the
            // animation passes through (a connected button group can't measure there).
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clipToBounds(),
            ) {
                androidx.compose.animation.AnimatedVisibility(
                    visible = showPane,
                    modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true).width(detailWidth),
                    enter = motionFadeIn(),
                    exit = motionFadeOut(),
                ) {
                    // Keeps the last detail on screen while the pane fades out.
                    val shownDetail = activeDetail ?: lastDetail ?: return@AnimatedVisibility
                    // The back label names the route just beneath the top. With a stack of one,
                    // lastIndex - 1 is -1, and getOrNull gives null.
                    CompositionLocalProvider(
                        LocalBackLabel provides backLabelFor(stack.getOrNull(stack.lastIndex - 1)),
                    ) {
                        renderRoute(shownDetail, true)
                    }
                }
            }
        }
    } else {
        // The depth is the stack size, so the same route pushed at two depths yields two
        // distinct targets.
        val currentTarget = SettingsPaneTarget(
            depth = stack.size,
            route = stack.last(),
            parent = stack.getOrNull(stack.lastIndex - 1),
        )
        // Same route as currentTarget.parent, wrapped one depth lower so it can be matched against
        // the slot contents and used for back handling.
        val initialParent = stack.getOrNull(stack.lastIndex - 1)
        val initialParentTarget = initialParent?.let {
            SettingsPaneTarget(
                depth = stack.size - 1,
                route = it,
                parent = stack.getOrNull(stack.lastIndex - 2),
            )
        }
        // Seeded once from the first target; later stack changes reach the slots through
        // settingsPaneNavigate.
        val paneSlots = remember {
            SettingsPaneSlots(currentTarget)
        }
        // The motion is keyed to the selected slot and that slot's position, so it follows
        // whatever settingsPaneNavigate changes in paneSlots.
        val paneMotion = rememberNokoPaneMotion(
            selectedPane = paneSlots.selectedSlot,
            targetPosition = paneSlots.position(paneSlots.selectedSlot),
            paneCount = SETTINGS_PANE_COUNT,
        )
        val predictiveBack = rememberPredictiveBackState()
        // The gesture state is always created because the enter and exit modifiers need it.
        // Passing null while an ExploreDetail route is on top turns predictive back off there,
        // which also keeps isPredicting false.
        val predictiveState = predictiveBack.takeIf { topRoute !is SettingsRoute.ExploreDetail }
        val isPredicting = predictiveState?.active == true
        // Runs again whenever the top target or its parent changes. Compose cancels the previous
        // run first, so only the latest stack state drives the slots and motion.
        LaunchedEffect(currentTarget, initialParentTarget) {
            settingsPaneNavigate(
                paneSlots = paneSlots,
                target = currentTarget,
                paneMotion = paneMotion,
                previousTarget = initialParentTarget,
            )
        }
        // The ORDINARY_BACK path is used for non-predictive back in the narrow layout.
        val onBack: () -> Unit = {
            finishImportOrPop(
                top = topRoute,
                characterEditBackHandler = characterEditBackHandler,
                stack = stack,
                onBottomBarHidden = onBottomBarHidden,
                characterImportBackHandler = characterImportBackHandler,
                onExternalImportFinished = onExternalImportFinished,
                externalImportRequestId = externalImportRequestId,
                externalImportPending = externalImportPending,
                internalImportRequest = internalImportRequest,
                externalPromotionFromId = externalPromotionFromId,
                path = CharacterImportExitPath.ORDINARY_BACK,
            )
        }
        PaneBackHandler(
            enabled = initialParentTarget != null,
            predictiveState = predictiveState,
            onPredictiveBack = if (predictiveState != null) {
                // The gesture's completion pops through settingsPopIfTopRoute. It gets the same
                // import and edit state as onBack, plus the slots and motion it has to update.
                suspend {
                    settingsPopIfTopRoute(
                        previousTarget = initialParentTarget,
                        topRoute = topRoute,
                        paneSlots = paneSlots,
                        paneMotion = paneMotion,
                        stack = stack,
                        characterEditBackHandler = characterEditBackHandler,
                        characterImportBackHandler = characterImportBackHandler,
                        onExternalImportFinished = onExternalImportFinished,
                        externalImportRequestId = externalImportRequestId,
                        externalImportPending = externalImportPending,
                        internalImportRequest = internalImportRequest,
                        externalPromotionFromId = externalPromotionFromId,
                        onBottomBarHidden = onBottomBarHidden,
                    )
                }
            } else {
                null
            },
            onBack = onBack,
        )
        // The pane width is in pixels taken from the incoming constraints. It is the distance a
        // parked or hidden pane is pushed to the right.
        val paneWidthPx = constraints.maxWidth
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Empty slots are skipped, and panes are composed in ascending position. Together with
            // the zIndex below, this means a higher position draws over a lower one.
            paneSlots.slots.indices
                .filter { paneSlots.slots[it] != null }
                .sortedBy { paneSlots.position(it) }
                .forEach { slot ->
                    val shown = paneSlots.slots[slot] ?: return@forEach
                    // Keying on both slot and target gives a slot fresh composition state when it
                    // starts holding a different target, instead of carrying over the old route's
                    // state.
                    key(slot, shown) {
                        val isSelected = shown == currentTarget
                        val isParent = shown == initialParentTarget
                        // Only the top pane and the pane directly beneath it take part in a
                        // predictive back gesture. Every other pane is moved off screen and hidden
                        // while one runs.
                        val isPredictiveParticipant = isSelected || isParent
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .zIndex(paneSlots.position(slot))
                                .offset {
                                    // The lambda form of offset is evaluated during placement, so
                                    // animated motion values read here move the pane without
                                    // recomposing it. Participants in a gesture are pinned at 0 so
                                    // the predictive modifiers alone move them.
                                    IntOffset(
                                        x = if (isPredicting && isPredictiveParticipant) {
                                            0.dp.roundToPx()
                                        } else {
                                            settingsPaneOffset(
                                                settingsPredictiveActive = isPredicting,
                                                predictiveParticipant = isPredictiveParticipant,
                                                widthPx = paneWidthPx,
                                                paneMotion = paneMotion,
                                                slot = slot,
                                                paneSlots = paneSlots,
                                            ).x
                                        },
                                        y = 0,
                                    )
                                }
                                .graphicsLayer {
                                    // The layer is left alone for gesture participants so that
                                    // predictiveBackEnter on the parent and predictiveBackExit on
                                    // the top pane are the only transforms applied to them.
                                    if (!(isPredicting && isPredictiveParticipant)) {
                                        settingsPaneGraphics(isPredicting, isPredictiveParticipant, paneMotion, slot)
                                    }
                                }
                                .predictiveBackEnter(
                                    state = predictiveBack,
                                    enabled = isPredicting && isParent,
                                )
                                .predictiveBackExit(
                                    state = predictiveBack,
                                    enabled = isPredicting && isSelected,
                                ),
                        ) {
                            // Only the selected pane reports itself visible. Each pane's back
                            // label comes from its own target's parent, not from the live stack,
                            // so a pane moving out of view keeps its label.
                            CompositionLocalProvider(
                                LocalPaneVisible provides isSelected,
                                LocalBackLabel provides backLabelFor(shown.parent),
                            ) {
                                // isCurrent is true only for the pane matching the current top
                                // target. The parent and any panes being parked are rendered as
                                // not current.
                                renderRoute(shown.route, isSelected)
                            }
                        }
                    }
                }
        }
    }
}
