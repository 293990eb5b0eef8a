/*
 * Lays out the shell's tab panes as stacked full-size boxes inside the scaffold's inner padding,
 * one box per bottom-nav index. The selected tab index is a single MutableIntState shared by every
 * pane. It drives each pane's offset and layer functions and decides which pane sees
 * LocalPaneVisible as true. Chat, Explore and Settings are composed only while their ever-opened
 * flags are true, and Home, Chat and Settings also attach predictive-back motion from one shared
 * PredictiveBackState. The pending action, deep-link and bar-FAB holders are passed straight to
 * the pane content functions, several of them to more than one tab.
 */
package chat.noko.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.motion.PredictiveBackState
import chat.noko.ui.motion.predictiveBackEnter
import chat.noko.ui.motion.predictiveBackExit

// Shell body: stacks the tab panes, each with its own offset, layer and predictive-back
// motion. Home is always composed; the other panes only once their tab has been opened.
@Composable
private fun ShellContent(
	innerPadding: PaddingValues,
	shellPredictiveActive: Boolean,
	paneMotion: NokoPaneMotion,
	selectedTab: MutableIntState,
	screenWidthPx: Int,
	shellPredictiveBack: PredictiveBackState,
	chatEverOpened: MutableState<Boolean>,
	exploreEverOpened: MutableState<Boolean>,
	settingsEverOpened: MutableState<Boolean>,
	homeRefreshKey: MutableIntState,
	homeNewChatRequest: MutableState<Int?>,
	pendingChatAction: MutableState<ChatAction?>,
	pendingSettingsDeepLink: MutableState<SettingsDeepLink?>,
	pendingExploreCardAction: MutableState<ExploreCardAction?>,
	zenMode: MutableState<Boolean>,
	exploreBarFab: MutableState<BarFabDescriptor?>,
	currentCharacterImportRequest: State<CharacterImportRequest?>,
	hasPendingExternalImport: State<Boolean>,
	settingsBarFab: MutableState<BarFabDescriptor?>,
	settingsRouteHidesBar: MutableState<Boolean>,
) {
	// Padding by innerPadding and then consuming the same insets means descendants that apply
	// window-inset padding do not add these insets a second time.
	Box(
		modifier = Modifier
			.fillMaxSize()
			.padding(innerPadding)
			.consumeWindowInsets(innerPadding),
	) {
		// Tab panes stacked in one box, by bottom-nav index:
		// 0 Home, 1 Chat, 2 Explore, 3 Settings.
		Box(modifier = Modifier.fillMaxSize()) {
			// Passing selectedTab itself, not its intValue, leaves the read to homeOffset when the
			// placement lambda runs. Unlike Chat and Settings, Home's predictive-back modifier is
			// keyed on shellPredictiveActive alone, not on which tab is selected.
			Box(
				modifier = Modifier
					.fillMaxSize()
					.offset { homeOffset(shellPredictiveActive, paneMotion, screenWidthPx, selectedTab, this) }
					.graphicsLayer { homeEnterLayer(shellPredictiveActive, paneMotion, this) }
					.predictiveBackEnter(shellPredictiveBack, shellPredictiveActive),
			) {
				// For indices 0 to 3 exactly one pane gets true; any other index leaves every pane
				// marked not visible.
				CompositionLocalProvider(
					LocalPaneVisible provides (selectedTab.intValue == 0),
				) {
					homeContent(
						chatEverOpened,
						exploreEverOpened,
						settingsEverOpened,
						selectedTab,
						homeRefreshKey,
						homeNewChatRequest,
						pendingChatAction,
						pendingSettingsDeepLink,
						pendingExploreCardAction,
					)
				}
			}

			// Chat stays composed after its first open; the selected tab only changes
			// its offset, layer and pane visibility.
			if (chatEverOpened.value) {
				// Chat's exit modifier receives true only while index 1 is selected.
				Box(
					modifier = Modifier
						.fillMaxSize()
						.offset { chatExitOffset(paneMotion, screenWidthPx, shellPredictiveActive, selectedTab, this) }
						.graphicsLayer { chatExitLayer(paneMotion, this) }
						.predictiveBackExit(
							shellPredictiveBack,
							selectedTab.intValue == 1,
						),
				) {
					CompositionLocalProvider(
						LocalPaneVisible provides (selectedTab.intValue == 1),
					) {
						// If chatEverOpened returns to false, this block is skipped and the Chat
						// pane's composition, with any remembered state, is discarded.
						chatExitContent(zenMode, chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, pendingChatAction, pendingSettingsDeepLink)
					}
				}
			}

			// Explore stays composed after its first open, like Chat.
			if (exploreEverOpened.value) {
				// Explore gets an offset and a layer but no predictive-back modifier, and its
				// offset function does not take shellPredictiveActive.
				Box(
					modifier = Modifier
						.fillMaxSize()
						.offset { exploreOffset(paneMotion, screenWidthPx, selectedTab, this) }
						.graphicsLayer { exploreLayer(paneMotion, this) },
				) {
					CompositionLocalProvider(
						LocalPaneVisible provides (selectedTab.intValue == 2),
					) {
						// The ever-opened flags and pendingChatAction go in as mutable holders, so
						// Explore's content can change them as well as read them.
						exploreContent(
							chatEverOpened,
							exploreEverOpened,
							settingsEverOpened,
							selectedTab,
							pendingChatAction,
							exploreBarFab,
							pendingExploreCardAction,
						)
					}
				}
			}

			// Settings stays composed after its first open; the selected tab only
			// changes its offset, layer and pane visibility.
			if (settingsEverOpened.value) {
				// Written last, Settings is drawn above the other panes wherever they overlap,
				// since Box draws its children in order.
				Box(
					modifier = Modifier
						.fillMaxSize()
						.offset { settingsOffset(paneMotion, screenWidthPx, selectedTab, this) }
						.graphicsLayer { settingsLayer(paneMotion, this) }
						.predictiveBackExit(
							shellPredictiveBack,
							selectedTab.intValue == 3,
						),
				) {
					CompositionLocalProvider(
						LocalPaneVisible provides (selectedTab.intValue == 3),
					) {
						// Of the four panes, only Settings receives the character import request
						// and the pending external import flag, and both arrive as read-only
						// State.
						settingsContent(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, pendingSettingsDeepLink, currentCharacterImportRequest, hasPendingExternalImport, settingsBarFab, settingsRouteHidesBar)
					}
				}
			}
		}
	}
}
