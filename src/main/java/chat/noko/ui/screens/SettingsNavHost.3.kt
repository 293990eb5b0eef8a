package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_screen_title
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.shared.resources.settings_title
import chat.noko.ui.CharacterImportAcknowledgeDecision
import chat.noko.ui.CharacterImportExitPath
import chat.noko.ui.CharacterImportRequest
import chat.noko.ui.CharacterImportSource
import chat.noko.ui.decideCharacterImportAcknowledgement
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonBuilder
import org.jetbrains.compose.resources.stringResource

/** Back label for a route: its title, or null for routes without one. */
@Composable
private fun backLabelFor(route: SettingsRoute): String? = when (route) {
    SettingsRoute.Settings -> stringResource(Res.string.settings_title)
    SettingsRoute.Account -> stringResource(Res.string.account_screen_title)
    is SettingsRoute.Personas ->
        stringResource(
            if (route.type == PersonaType.CHARACTER) Res.string.persona_list_title_characters
            else Res.string.persona_list_title_personas
        )
    SettingsRoute.Security -> stringResource(Res.string.account_security)
    else -> null
}

private fun push(
    onBottomBarHidden: (Boolean) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    route: SettingsRoute
) {
    // The bottom bar is hidden while a persona editor is on top.
    onBottomBarHidden(route is SettingsRoute.PersonaEdit)
    stack.add(route)
}

internal fun pop(
    stack: SnapshotStateList<SettingsRoute>,
    onBottomBarHidden: (Boolean) -> Unit
) {
    // The root entry is never removed; popping a one-entry stack does nothing.
    if (stack.size > 1) {
        // The bottom bar state follows the entry that becomes the top. It is read before the
        // removal, while that entry is second from the end.
        onBottomBarHidden(stack[stack.lastIndex - 1] is SettingsRoute.PersonaEdit)
        stack.removeAt(stack.lastIndex)
    }
}

private fun resetToRoot(
    onBottomBarHidden: (Boolean) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    internalImportRequest: MutableState<CharacterImportRequest?>
) {
    onBottomBarHidden(false)
    // Clears the request so no internal import stays active once its routes are gone.
    internalImportRequest.value = null
    // Keeps the first entry, so a reset always leaves exactly the root.
    while (stack.size > 1) stack.removeAt(stack.lastIndex)
}

@OptIn(ExperimentalUuidApi::class)
private fun startInternalImport(
    internalImportRequest: MutableState<CharacterImportRequest?>,
    onBottomBarHidden: (Boolean) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    data: ByteArray
) {
    // The request id doubles as the route's operationId, which acknowledgeImport uses to tie the
    // route to this request.
    val request = CharacterImportRequest(Uuid.random().toString(), data)
    internalImportRequest.value = request
    push(
        onBottomBarHidden,
        stack,
        SettingsRoute.CharacterImport(
            operationId = request.id,
            source = CharacterImportRouteSource.INTERNAL
        )
    )
}

private fun finishImportOrPop(
    top: SettingsRoute,
    characterEditBackHandler: MutableState<Pair<SettingsRoute.PersonaEdit, () -> Unit>?>,
    stack: SnapshotStateList<SettingsRoute>,
    onBottomBarHidden: (Boolean) -> Unit,
    characterImportBackHandler: MutableState<Pair<SettingsRoute.CharacterImport, () -> Unit>?>,
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    externalImportRequestId: String?,
    externalImportPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    path: CharacterImportExitPath
) {
    // A back handler registered for the character editor on top runs instead of a pop.
    // Persona edits do not intercept.
    val editRoute = top as? SettingsRoute.PersonaEdit
    val handler = characterEditBackHandler.value
    // Only a handler registered for this exact character edit route runs. A mismatched or stale
    // handler falls through to the normal pop.
    if (handler != null && handler.first == editRoute && editRoute?.type == PersonaType.CHARACTER) {
        handler.second()
        return
    }
    val route = top as? SettingsRoute.CharacterImport ?: run {
        pop(stack, onBottomBarHidden)
        return
    }
    // A back handler registered for this import route takes over the back action.
    val importHandler = characterImportBackHandler.value
    if (importHandler != null && importHandler.first == route) {
        importHandler.second()
        return
    }
    val decision = acknowledgeImport(
        onExternalImportFinished,
        externalImportRequestId,
        externalImportPending,
        internalImportRequest,
        externalPromotionFromId,
        path,
        route
    )
    // STALE and PROMOTE leave the stack as it is; only POP removes the import route.
    if (decision == CharacterImportAcknowledgeDecision.POP) pop(stack, onBottomBarHidden)
}

private fun acknowledgeImport(
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    currentExternalId: String?,
    externalRequestPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    path: CharacterImportExitPath,
    route: SettingsRoute.CharacterImport
): CharacterImportAcknowledgeDecision {
    val decision = when (route.source) {
        CharacterImportRouteSource.INTERNAL -> {
            val activeId = internalImportRequest.value?.id
            // A newer internal request has replaced this one, so this route is STALE. With no
            // active request, the decision still goes through
            // decideCharacterImportAcknowledgement.
            if (activeId != null && activeId != route.operationId) {
                CharacterImportAcknowledgeDecision.STALE
            } else decideCharacterImportAcknowledgement(
                path,
                route.operationId,
                route.operationId,
                CharacterImportSource.INTERNAL,
                onExternalImportFinished
            )
        }
        CharacterImportRouteSource.EXTERNAL -> when (currentExternalId) {
            route.operationId -> decideCharacterImportAcknowledgement(
                path,
                route.operationId,
                currentExternalId,
                CharacterImportSource.EXTERNAL,
                onExternalImportFinished
            )
            // With no current external id, a route whose operation was promoted while an external
            // request is still pending reports STALE rather than popping; any other unmatched
            // external route just pops.
            null -> if (externalRequestPending && externalPromotionFromId.value == route.operationId) {
                CharacterImportAcknowledgeDecision.STALE
            } else CharacterImportAcknowledgeDecision.POP
            else -> CharacterImportAcknowledgeDecision.POP
        }
    }
    when (decision) {
        CharacterImportAcknowledgeDecision.PROMOTE -> {
            // Records which route was promoted, so later checks can recognise this route as the
            // source of a pending promotion.
            externalPromotionFromId.value = route.operationId
        }
        CharacterImportAcknowledgeDecision.POP -> when (route.source) {
            CharacterImportRouteSource.EXTERNAL -> {
                // Cleared only when it still names this route, so a promotion recorded by another
                // route survives.
                if (externalPromotionFromId.value == route.operationId) externalPromotionFromId.value = null
            }
            CharacterImportRouteSource.INTERNAL -> {
                // Cleared only when the active request belongs to this route, so a newer request
                // is kept.
                if (internalImportRequest.value?.id == route.operationId) internalImportRequest.value = null
            }
        }
        else -> Unit
    }
    return decision
}

// Unknown keys are ignored and sealed route subtypes are discriminated via the `kind` field.
private fun configureSettingsRouteJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    builder.classDiscriminator = "kind"
}

// Saver for the route stack: encoded to a string and decoded back into a state list.
private fun SaverScope.saveSettingsStack(stack: SnapshotStateList<SettingsRoute>): String =
    encodeSettingsRouteStack(stack.toList())

/**
 * Builds a new snapshot state list so that later pushes and pops on the restored stack are
 * observable by Compose.
 */
private fun restoreSettingsStack(encoded: String): SnapshotStateList<SettingsRoute> =
    mutableStateListOf<SettingsRoute>().also { it.addAll(decodeSettingsRouteStack(encoded)) }
