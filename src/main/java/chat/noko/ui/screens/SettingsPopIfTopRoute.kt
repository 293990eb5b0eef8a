package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.PersonaType
import chat.noko.ui.CharacterImportAcknowledgeDecision
import chat.noko.ui.CharacterImportExitPath
import chat.noko.ui.CharacterImportRequest
import chat.noko.ui.motion.NokoPaneMotion

/**
 * Predictive-back handler for the top Settings route. A registered character-edit or
 * character-import back handler for [topRoute] takes precedence. Otherwise, when the import
 * acknowledgement (if any) decides to pop, the panes snap to [previousTarget] and [topRoute] is
 * popped if it is still on top of [stack]. Does nothing when [previousTarget] is null.
 */
internal suspend fun settingsPopIfTopRoute(
    previousTarget: SettingsPaneTarget?,
    topRoute: SettingsRoute,
    paneSlots: SettingsPaneSlots,
    paneMotion: NokoPaneMotion,
    stack: SnapshotStateList<SettingsRoute>,
    characterEditBackHandler: MutableState<Pair<SettingsRoute.PersonaEdit, () -> Unit>?>,
    characterImportBackHandler: MutableState<Pair<SettingsRoute.CharacterImport, () -> Unit>?>,
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    externalImportRequestId: String?,
    externalImportPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    onBottomBarHidden: (Boolean) -> Unit,
) {
    if (previousTarget == null) return
    // The edit handler is used only when it was registered for this exact route and that route's
    // persona type is CHARACTER; other persona edits fall through.
    val characterRoute = topRoute as? SettingsRoute.PersonaEdit
    val characterBack = characterEditBackHandler.value
        ?.takeIf { it.first == characterRoute && characterRoute?.type == PersonaType.CHARACTER }
        ?.second
    val importRoute = topRoute as? SettingsRoute.CharacterImport
    val importBack = characterImportBackHandler.value
        ?.takeIf { it.first == importRoute }
        ?.second

    // A matching edit handler wins over an import handler, and either one replaces the default
    // snap-and-pop entirely.
    when {
        characterBack != null -> characterBack()
        importBack != null -> importBack()
        else -> {
            // Only an import route asks for an acknowledgement; any other route, or a null
            // decision, counts as POP.
            val decision = importRoute?.let {
                acknowledgeImport(
                    onExternalImportFinished,
                    externalImportRequestId,
                    externalImportPending,
                    internalImportRequest,
                    externalPromotionFromId,
                    CharacterImportExitPath.PREDICTIVE_BACK,
                    it,
                )
            } ?: CharacterImportAcknowledgeDecision.POP
            // Any decision other than POP leaves both the panes and the stack untouched.
            if (decision == CharacterImportAcknowledgeDecision.POP) {
                paneSlots.snapTo(previousTarget, paneMotion)
                // The pop happens only while topRoute is still last in the stack, so a route
                // pushed or popped during the suspend above is never removed by mistake.
                if (stack.lastOrNull() == topRoute) pop(stack, onBottomBarHidden)
            }
        }
    }
}
