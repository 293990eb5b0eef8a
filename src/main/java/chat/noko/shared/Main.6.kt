package chat.noko.shared

import androidx.compose.runtime.Composable
import chat.noko.model.ChatSessionMeta
import chat.noko.ui.ChatAction
import chat.noko.ui.screens.ChatScreen
import chat.noko.ui.screens.HomeScreen
import chat.noko.ui.screens.SettingsDeepLink

/**
 * Each Home callback stores its pending chatAction, exploreCardAction or settingsDeepLink before
 * it changes selectedTab, so the value is already set when the target tab is shown. The
 * onActionConsumed and onSideRailNewChatConsumed callbacks reset chatAction and railNewChat to
 * null, so ChatScreen and HomeScreen are handed each pending request only once rather than again
 * on a later composition.
 */
@Composable
fun NokoTabShell(onOpenPin: (() -> Unit)? = null) {
    // Home tab content; the layout passes whether it is compact and whether the FAB is shown.
    val homeContent: @Composable (Boolean, Boolean) -> Unit = { compact, showFab ->
        HomeScreen(
            refreshKey = homeRefreshKey,
            onOpenSessionById = { characterId ->
                chatAction = ChatAction.OpenSessionById(characterId)
                selectedTab = TAB_CHAT
            },
            onSpeakNowById = { characterId ->
                chatAction = ChatAction.SpeakNowById(characterId)
                selectedTab = TAB_CHAT
            },
            onGroupThreadById = { castIds ->
                chatAction = ChatAction.GroupThreadById(castIds)
                selectedTab = TAB_CHAT
            },
            onOpenSessionAt = { meta: ChatSessionMeta ->
                chatAction = ChatAction.OpenSessionAt(meta)
                selectedTab = TAB_CHAT
            },
            onGoToExplore = {
                selectedTab = 2
            },
            onGoToCharacters = {
                settingsDeepLink = SettingsDeepLink.CHARACTERS
                selectedTab = 3
            },
            onGoToPersonas = {
                settingsDeepLink = SettingsDeepLink.PERSONAS
                selectedTab = 3
            },
            onOpenCharacter = { cardId ->
                exploreCardAction = ChatAction.CreateCharacterById(cardId)
                selectedTab = TAB_CHARACTERS
            },
            useRightRail = false,
            compact = compact,
            showFab = showFab,
            sideRailInitialNewChat = railNewChat,
            onSideRailNewChatConsumed = onSideRailNewChatConsumed@{ railNewChat = null },
        )
    }

    // Chat tab content; the layout passes whether the chat pane is visible.
    val chatContent: @Composable (Boolean) -> Unit = { visible ->
        ChatScreen(
            action = chatAction,
            onActionConsumed = onActionConsumed@{ chatAction = null },
            isZenMode = zenMode,
            onToggleMusic = onToggleMusic@{ zenMode = !zenMode },
            showIncoming = visible,
        )
    }
}
