package chat.noko.ui

import chat.noko.ui.screens.SettingsDeepLink

/**
 * Navigation callbacks for the tab shell. Chat actions switch to tab 1,
 * settings deep links switch to tab 3.
 */
class NokoTabShellNav(
    private val onSelectTab: (Int) -> Unit,
    private val onChatAction: (ChatAction) -> Unit,
    private val onSettingsDeepLink: (SettingsDeepLink) -> Unit,
) {
    fun selectTab(tab: Int) = onSelectTab(tab)
    /**
     * The action is delivered before switching to tab 1, so the chat tab receives it when shown.
     */
    fun openChat(action: ChatAction) {
        onChatAction(action)
        onSelectTab(1)
    }
    /**
     * The deep link is delivered before switching to tab 3.
     */
    fun openSettings(link: SettingsDeepLink) {
        onSettingsDeepLink(link)
        onSelectTab(3)
    }
}
