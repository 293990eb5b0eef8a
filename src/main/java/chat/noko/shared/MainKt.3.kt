package chat.noko.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import chat.noko.model.ChatSessionMeta
import chat.noko.ui.ChatAction

private fun NokoTabShellLambda27_0_3_0_0_0_0(
    characterId: String?,
    chatAction: MutableState<ChatAction>,
    selectedTab: MutableIntState,
) {
    // The chat action is set before tab 1 is selected; each chat entry point below follows this
    // same order.
    NokoTabShellLambda5(
        chatAction = chatAction,
        action = ChatAction.NewChat(pickSmallest = false, characterId = characterId),
    )
    NokoTabShellLambda2(selectedTab = selectedTab, value = 1)
}

private fun NokoTabShellLambda27_0_3_0_0_1_0(
    characterId: String?,
    chatAction: MutableState<ChatAction>,
    selectedTab: MutableIntState,
) {
    // Same as the entry above except pickSmallest is true.
    NokoTabShellLambda5(
        chatAction = chatAction,
        action = ChatAction.NewChat(pickSmallest = true, characterId = characterId),
    )
    NokoTabShellLambda2(selectedTab = selectedTab, value = 1)
}

private fun NokoTabShellLambda27_0_3_0_0_2_0(
    castIds: List<String>,
    chatAction: MutableState<ChatAction>,
    selectedTab: MutableIntState,
) {
    NokoTabShellLambda5(
        chatAction = chatAction,
        action = ChatAction.NewChat(pickSmallest = false, castIds = castIds),
    )
    NokoTabShellLambda2(selectedTab = selectedTab, value = 1)
}

private fun NokoTabShellLambda27_0_3_0_0_3_0(
    meta: ChatSessionMeta,
    chatAction: MutableState<ChatAction>,
    selectedTab: MutableIntState,
) {
    NokoTabShellLambda5(chatAction = chatAction, action = ChatAction.OpenRecent(meta))
    NokoTabShellLambda2(selectedTab = selectedTab, value = 1)
}

private fun NokoTabShellLambda27_0_3_0_0_7_0(
    cardId: String,
    exploreCardAction: MutableState<String?>,
    selectedTab: MutableIntState,
) {
    // The card id is stored first, then tab 2 is selected.
    NokoTabShellLambda8(exploreCardAction = exploreCardAction, value = cardId)
    NokoTabShellLambda2(selectedTab = selectedTab, value = 2)
}

@Composable
private fun NokoTabShellLambda27_0_2(
    chatSplit: Boolean,
    railExpanded: Boolean,
    selectedTab: MutableIntState,
    selectTab: (Int) -> Unit,
    tabs: List<Triple<Int, ImageVector, String>>,
) {
    val railItem: @Composable (Triple<Int, ImageVector, String>) -> Unit = { entry ->
        NokoTabShellLambda27_0_2_0(
            chatSplit = chatSplit,
            railExpanded = railExpanded,
            selectedTab = selectedTab,
            selectTab = selectTab,
            entry = entry,
        )
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Every tab except the last is stacked from the top; the weighted spacer below pushes the
        // last tab to the bottom of the rail. An empty tabs list makes tabs.last() throw
        // NoSuchElementException.
        tabs.dropLast(1).forEach { railItem(it) }
        Spacer(Modifier.weight(1f))
        railItem(tabs.last())
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun NokoTabShellLambda27_0_2_0(
    chatSplit: Boolean,
    railExpanded: Boolean,
    selectedTab: MutableIntState,
    selectTab: (Int) -> Unit,
    entry: Triple<Int, ImageVector, String>,
) {
    val (tab, icon, label) = entry
    // Tab 0 also shows as selected while chatSplit is true, so two items can be highlighted at
    // once.
    val selected = selectedTab.intValue == tab || (tab == 0 && chatSplit)
    // Keyed on tab only, so this item keeps the first selectTab it saw until its tab value
    // changes.
    val onClick = remember(tab) { { selectTab(tab) } }
    val icon_2: @Composable () -> Unit = { NokoTabShellLambda27_0_2_0_1(icon, label) }
    val modifier = Modifier.padding(vertical = 6.dp)
    val label_2: @Composable () -> Unit = { NokoTabShellLambda27_0_2_0_2(label) }
    WideNavigationRailItem(
        selected = selected,
        onClick = onClick,
        icon = icon_2,
        modifier = modifier,
        label = label_2,
        railExpanded = railExpanded,
    )
}

@Composable
private fun NokoTabShellLambda27_0_2_0_1(icon: ImageVector, label: String) {
    // The label doubles as the icon's accessibility description, since the text label is passed
    // separately.
    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(28.dp))
}

@Composable
private fun NokoTabShellLambda27_0_2_0_2(label: String) {
    Text(text = label)
}
