/*
 * Exercises HomeScreen against real ChatStorage and SettingsManager state: the spotlight
 * suggestion card, pull-to-open the new chat picker, the character filter row, hover warming of
 * the chat read cache, and scrolling of the folder chip row. The before hook seeds one character,
 * "aria", and empties chats and folders. The after hook removes what the tests add and clears the
 * forced suggestion, because all of this is shared state in the data folder. The chat and save
 * helpers build and persist a session whose single assistant message matches its preview.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeDown
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.util.HomeSuggestion
import chat.noko.ui.util.HomeSuggestionDebug
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    /**
     * Captured once per test instance, so every saved chat and the day value below share one
     * instant.
     */
    private val now = Clock.System.now().toEpochMilliseconds()
    /**
     * Whole days since the epoch in UTC, for example now = 172_900_000 gives 2. The suggestion
     * store is compared against this day number.
     */
    private val today = now / 86_400_000L

    /**
     * Every chat built here belongs to "aria" and has the same preview. Only the id, the update
     * time and the unread flag vary.
     */
    private fun chat(id: String, updatedAt: Long = now, unread: Boolean = false) = ChatSessionMeta(
        id, "aria", "Aria", lastMessagePreview = "Aria: \"Will you stay?\"",
        updatedAt = updatedAt, messageCount = 2, hasUnread = unread,
    )

    private fun save(meta: ChatSessionMeta) = runBlocking {
        ChatStorage.saveChat(meta.id, listOf(ChatMessage(role = ChatMessage.Role.ASSISTANT, content = "\"Will you stay?\"")), meta)
    }

    /**
     * Deleting every chat and folder first makes counts, ordering and the read cache start from
     * nothing. The trailing Unit makes runBlocking, and so the hook, return Unit.
     */
    @BeforeTest fun oneCharacterAndNoChats() = runBlocking {
        SettingsManager.initBasic()
        SettingsManager.initSecure()
        ChatStorage.deleteChats(ChatStorage.recentChats.value.map { it.id }.toSet())
        ChatStorage.folders.value.forEach { ChatStorage.deleteFolder(it.id) }
        SettingsManager.saveEntry(PersonaEntry("aria", PersonaType.CHARACTER, "Aria"))
        Unit
    }

    @AfterTest fun removeTheChatsFoldersAndCharacters() = runBlocking {
        // The forced suggestion is a global override; left set, it would decide the spotlight card
        // in every later test.
        HomeSuggestionDebug.forced.value = null
        ChatStorage.deleteChats(ChatStorage.recentChats.value.map { it.id }.toSet())
        ChatStorage.folders.value.forEach { ChatStorage.deleteFolder(it.id) }
        SettingsManager.deleteEntry("aria")
        SettingsManager.deleteEntry("bo")
        Unit
    }

    @Test
    fun anUnreadReplyIsTheSpotlightAndItsActionReopensTheChat() {
        // Shown long ago, so today's freshness doesn't hold the story card back.
        runBlocking { SettingsManager.noteSuggestionShown("story", today - 10) }
        save(chat("s-unread", unread = true))
        var opened: ChatSessionMeta? = null
        runComposeUiTest {
            setContent {
                // HomeScreen takes its callbacks by position. The fifth one receives the chat to
                // open, and it is the only one this test records.
                HomeScreen(0, {}, {}, {}, { opened = it }, {}, {}, {}, {}, showFab = false)
            }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Aria wrote back")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Continue").performClick()
            waitForIdle()
            assertEquals("s-unread", opened?.id)
            // Pressing the card's action must also record the "story" suggestion as shown today,
            // for example day 20_000 instead of the day 19_990 stored above.
            waitUntil(timeoutMillis = 10_000) { runBlocking { SettingsManager.suggestionShown.first()["story"] } == today }
        }
    }

    @Test
    fun pullingTheListDownPastItsTopOpensTheNewChatPicker() {
        // Two characters, so the picker offers a group chat too.
        runBlocking { SettingsManager.saveEntry(PersonaEntry("bo", PersonaType.CHARACTER, "Bo")) }
        save(chat("s-pull"))
        runComposeUiTest {
            setContent { HomeScreen(0, {}, {}, {}, {}, {}, {}, {}, {}, showFab = false) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Aria: Will you stay?")).fetchSemanticsNodes().isNotEmpty() }
            // The drag starts at the row's top edge and moves 600 pixels down over 400 ms, pulling
            // the list past its top.
            onNodeWithText("Aria: Will you stay?").performTouchInput { swipeDown(startY = top, endY = top + 600f, durationMillis = 400) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("New group chat")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun charactersWithoutAPictureGetTheIconInTheFilterRow() {
        runBlocking { SettingsManager.saveEntry(PersonaEntry("bo", PersonaType.CHARACTER, "Bo")) }
        save(chat("s-aria"))
        save(ChatSessionMeta("s-bo", "bo", "Bo", lastMessagePreview = "Bo: Hi", updatedAt = now, messageCount = 2))
        runComposeUiTest {
            setContent { HomeScreen(0, {}, {}, {}, {}, {}, {}, {}, {}, showFab = false) }
            // Bo's chat row and Bo's avatar in the row of characters with chats.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Bo")).fetchSemanticsNodes().size == 2 }
        }
    }

    @Test
    fun hoveringAChatRowWarmsItsMessages() {
        save(chat("s-warm"))
        // Eight later saves push the first chat out of the read cache; they sort below it.
        (1..8).forEach { save(chat("s-older-$it", updatedAt = now - it * 60_000L)) }
        // This precondition proves that a non-null value later comes from the hover and not from
        // the save.
        assertNull(ChatStorage.cachedChat("s-warm"))
        runComposeUiTest {
            setContent { HomeScreen(0, {}, {}, {}, {}, {}, {}, {}, {}, showFab = false) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Aria: Will you stay?")).fetchSemanticsNodes().isNotEmpty() }
            // Only a mouse enter is sent, with no click, so any loading comes from hover handling
            // alone.
            onAllNodes(hasText("Aria: Will you stay?"))[0].performMouseInput { enter(center) }
            waitUntil(timeoutMillis = 10_000) { ChatStorage.cachedChat("s-warm") != null }
            assertNotNull(ChatStorage.cachedChat("s-warm"))
        }
    }

    @Test
    fun theFolderRowScrollsBackToAllWhenHomeClearsTheFilter() {
        save(chat("s-folders"))
        // Eight long names make the chip row wider than the window, so the last chip has to be
        // scrolled to before it can be tapped.
        runBlocking { (1..8).forEach { ChatStorage.createFolder("A rather long folder name $it") } }
        // Held in Compose state, so the increment below recomposes HomeScreen with a new
        // refreshKey.
        var refreshKey by mutableIntStateOf(0)
        // A forced card holds the list's first item still while the picked one loads.
        HomeSuggestionDebug.forced.value = HomeSuggestion.ExploreNudge(hasFav = true)
        runComposeUiTest {
            setContent { HomeScreen(refreshKey, {}, {}, {}, {}, {}, {}, {}, {}, showFab = false) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("All")).fetchSemanticsNodes().isNotEmpty() }
            // The folder chips are the only row that scrolls sideways (one character has chats).
            val chips = onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            chips.performScrollToNode(hasText("A rather long folder name 8"))
            onNodeWithText("A rather long folder name 8").performClick()
            waitForIdle()
            // Home tapped again drops the folder filter; the row follows back to its "all" chip.
            refreshKey++
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("All")).fetchSemanticsNodes().isNotEmpty() }
            // assertIsDisplayed needs the chip inside the visible bounds, not merely composed, so
            // it shows the row scrolled back.
            onNodeWithText("All").assertIsDisplayed()
        }
    }
}
