package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import chat.noko.ui.CharacterImportExitPath
import chat.noko.ui.CharacterImportRequest
import chat.noko.ui.components.LocalBackLabel
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.motionFadeIn
import chat.noko.ui.motion.motionFadeOut
import chat.noko.ui.motion.paneResizeSpec
import chat.noko.ui.motion.predictiveBackEnter
import chat.noko.ui.motion.predictiveBackExit
import chat.noko.ui.motion.rememberNokoPaneMotion
import chat.noko.ui.motion.rememberPredictiveBackState

// Wide screens show the settings list beside the detail pane; narrow screens
// stack the routes as sliding panes with predictive back.
@Composable
private fun BoxWithConstraintsScope.SettingsNavHostContent(
    stack: SnapshotStateList<SettingsRoute>,
    topRoute: SettingsRoute,
    characterEditBackHandler: MutableState<(() -> Unit)?>,
    characterImportBackHandler: MutableState<(() -> Unit)?>,
    onExternalImportFinished: (CharacterImportRequest?) -> Unit,
    externalImportRequestId: String?,
    externalImportPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    onBottomBarHidden: (routeId: String?) -> Unit,
    renderRoute: @Composable (SettingsRoute, Boolean) -> Unit,
    navigateFromRoot: (SettingsRoute) -> Unit,
) {
    // At 840dp or wider the list and the detail sit side by side.
    if (maxWidth >= 840.dp) {
        // Wide back reports WIDE_BACK so import handling can tell it apart from narrow back.
        val onBack: () -> Unit = {
            finishImportOrPop(
                route = topRoute,
                characterEditBackHandler = characterEditBackHandler,
                stack = stack,
                onBottomBarHidden = onBottomBarHidden,
                characterImportBackHandler = characterImportBackHandler,
                onExternalImportFinished = onExternalImportFinished,
                externalImportRequestId = externalImportRequestId,
                externalImportPending = externalImportPending,
                internalImportRequest = internalImportRequest,
                externalPromotionFromId = externalPromotionFromId,
                exitPath = CharacterImportExitPath.WIDE_BACK,
            )
        }
        // Back is handled only when something besides the root is on the stack.
        PaneBackHandler(enabled = stack.size > 1, onBack = onBack)

        val showPane = stack.size > 1
        // Holds the last detail route so the fade-out still has something to render after the
        // stack shrinks back to the root.
        var detailId by remember { mutableStateOf<SettingsRoute?>(null) }
        // stack.last() throws on an empty stack, so the root entry must always be present.
        val activeDetail = if (showPane) stack.last() else null
        if (activeDetail != null) {
            detailId = activeDetail
        }
        // Shrinks the list to 360dp when a detail opens and grows it back to full width when the
        // detail closes.
        val listWidth by animateDpAsState(
            targetValue = if (showPane) 360.dp else maxWidth,
            animationSpec = paneResizeSpec(LocalNokoMotion.current),
        )

        Row(modifier = Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .width(listWidth)
                    .fillMaxHeight(),
            ) {
                // stack[1] is the route opened straight from the root, or null when only the root
                // is shown.
                SettingsScreen(
                    onOpenSettings = navigateFromRoot,
                    destination = settingsRootDestination(stack.getOrNull(1)),
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                AnimatedVisibility(
                    visible = showPane,
                    enter = motionFadeIn(),
                    exit = motionFadeOut(),
                ) {
                    // Keeps the last detail on screen while the pane fades out.
                    val shownDetail = activeDetail ?: detailId ?: return@AnimatedVisibility
                    // With two entries the label comes from the root, because lastIndex - 1 is
                    // then 0.
                    CompositionLocalProvider(
                        LocalBackLabel provides backLabelFor(stack.getOrNull(stack.lastIndex - 1)),
                    ) {
                        renderRoute(shownDetail, true)
                    }
                }
            }
        }
    } else {
        // Generation is the stack depth, so the same route pushed at two depths yields two
        // distinct targets.
        val currentTarget = SettingsPaneTarget(
            generation = stack.size,
            route = stack.last(),
            parent = stack.getOrNull(stack.lastIndex - 1),
        )
        // Built exactly as currentTarget was when this route was on top, so the slot still holding
        // it can be found with ==.
        val initialParent = stack.getOrNull(stack.lastIndex - 1)
        val initialParentTarget = initialParent?.let {
            SettingsPaneTarget(
                generation = stack.size - 1,
                route = it,
                parent = stack.getOrNull(stack.lastIndex - 2),
            )
        }
        // Seeded once from the first target; later stack changes reach the slots only through
        // syncPaneSlots.
        val paneSlots = remember {
            SettingsPaneSlots(currentTarget)
        }
        val paneMotion = rememberNokoPaneMotion(
            selectedAnchor = paneSlots.selectedSlot,
            selectedIndex = paneSlots.position(paneSlots.selectedSlot),
            stackSize = 3,
            foreground = true,
        )
        val predictiveBack = rememberPredictiveBackState()
        // Predictive back is turned off while ExploreDetail is on top; back then goes through
        // onBack alone.
        val predictiveState = predictiveBack.takeIf { topRoute !is SettingsRoute.ExploreDetail }
        val isPredicting = predictiveState?.active == true
        // Reruns whenever the top or its parent changes, including pops that leave the same route
        // at a new depth.
        LaunchedEffect(currentTarget, initialParentTarget) {
            syncPaneSlots(
                slots = paneSlots,
                selected = currentTarget,
                motion = paneMotion,
                initialParent = initialParentTarget,
            )
        }
        val onBack: () -> Unit = {
            finishImportOrPop(
                route = topRoute,
                characterEditBackHandler = characterEditBackHandler,
                stack = stack,
                onBottomBarHidden = onBottomBarHidden,
                characterImportBackHandler = characterImportBackHandler,
                onExternalImportFinished = onExternalImportFinished,
                externalImportRequestId = externalImportRequestId,
                externalImportPending = externalImportPending,
                internalImportRequest = internalImportRequest,
                externalPromotionFromId = externalPromotionFromId,
                exitPath = CharacterImportExitPath.ORDINARY_BACK,
            )
        }
        // Enabled only when the top has a parent, meaning the stack holds at least two entries.
        PaneBackHandler(
            enabled = initialParentTarget != null,
            predictiveState = predictiveState,
            onPredictiveBack = if (predictiveState != null) {
                { progress ->
                    predictivePaneHandler(
                        progress = progress,
                        parentTarget = initialParentTarget,
                        route = topRoute,
                        paneSlots = paneSlots,
                        motion = paneMotion,
                        currentStack = stack,
                        editProgress = characterEditBackHandler,
                        importProgress = characterImportBackHandler,
                        onExternalImportFinished = onExternalImportFinished,
                        externalImportRequestId = externalImportRequestId,
                        externalImportPending = externalImportPending,
                        internalImportRequest = internalImportRequest,
                        externalPromotionFromId = externalPromotionFromId,
                        onBottomBarHidden = onBottomBarHidden,
                    )
                }
            } else {
                // Without a predictive handler the back press runs onBack directly.
                null
            },
            onBack = onBack,
        )
        // Pane translation works in pixels, so the raw constraint is used rather than maxWidth in
        // dp.
        val paneWidthPx = constraints.maxWidth
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Empty slots are skipped, and panes are emitted in position order so later positions
            // draw above earlier ones.
            paneSlots.slots.indices
                .filter { paneSlots.slots[it] != null }
                .sortedBy { paneSlots.position(it) }
                .forEach { slot ->
                    val shown = paneSlots.slots[slot] ?: return@forEach
                    // Keyed by slot and target so a slot reused for another target starts with
                    // fresh composition state.
                    key(slot, shown) {
                        val isSelected = shown == currentTarget
                        val isParent = shown == initialParentTarget
                        val isPredictiveParticipant = isSelected || isParent
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .zIndex(paneSlots.position(slot))
                                .offset {
                                    IntOffset(
                                        x = if (isPredicting && isPredictiveParticipant) {
                                            // While a predictive back gesture is running, the two
                                            // panes it moves get zero offset so that
                                            // predictiveBackEnter and predictiveBackExit alone
                                            // position them instead of stacking on the slot
                                            // translation.
                                            0.dp.roundToPx()
                                        } else {
                                            paneTranslationPx(
                                                paneWidthPx = paneWidthPx,
                                                motion = paneMotion,
                                                index = slot,
                                                slots = paneSlots,
                                                density = this,
                                            )
                                        },
                                        y = 0,
                                    )
                                }
                                .graphicsLayer {
                                    // The overlap scale and alpha are skipped for gesture
                                    // participants for the same reason; the predictive modifiers
                                    // own their look until the gesture ends.
                                    if (!(isPredicting && isPredictiveParticipant)) {
                                        val overlap = paneOverlapPolicy(paneMotion, slot)
                                        scaleX = overlap.scale
                                        scaleY = overlap.scale
                                        alpha = overlap.alpha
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
                            // Only the selected pane is marked visible; panes beneath stay
                            // composed but report themselves hidden.
                            CompositionLocalProvider(
                                LocalPaneVisible provides isSelected,
                                LocalBackLabel provides backLabelFor(shown.parent),
                            ) {
                                renderRoute(shown.route, isSelected)
                            }
                        }
                    }
                }
        }
    }
}
