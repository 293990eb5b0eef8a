/*
 * Feeds pickHomeSuggestion fixed chats and two characters at a fixed clock, then checks which card
 * it picks. An unread chat gives a StoryCall whose mood and quote come from the preview, and no
 * chats give null. A lapsing streak beats the reunion card unless it already headlined today, and
 * five chats with one character suggest the other. The pick helper pins the characters, the
 * current time and today's day index, leaving chats and streak signals to each test.
 */
package chat.noko.ui.util

import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class HomeSuggestionTest {
    /**
     * Milliseconds in a day; now is 400 days, so now / day gives day index 400.
     */
    private val day = 86_400_000L
    private val now = 400 * day
    /**
     * Both characters were created one day before now.
     */
    private val aria = PersonaEntry("a", PersonaType.CHARACTER, "Aria", greetingMessage = "Hi!", createdAt = now - day)
    private val bo = PersonaEntry("b", PersonaType.CHARACTER, "Bo", description = "A bard", createdAt = now - day)

    private fun pick(
        chats: List<ChatSessionMeta>,
        streakDays: Int = 0,
        activeToday: Boolean = true,
        lastShown: Map<String, Long> = emptyMap(),
    ) = pickHomeSuggestion(chats, listOf(aria, bo), 3, false, streakDays, activeToday, lastShown, now / day, now, 0)

    @Test
    fun unreadStoryWinsWithMoodFromTheCharactersLastQuotedLine() {
        val chat = ChatSessionMeta(
            "s1", "a", "Aria", lastMessagePreview = "Aria: *leans in* \"Will you stay?\"",
            updatedAt = now, messageCount = 4, hasUnread = true,
        )
        val s = assertIs<HomeSuggestion.StoryCall>(pick(listOf(chat)))
        assertEquals(StoryMood.QUESTION, s.mood)
        assertEquals("Will you stay?", s.body)
        // chatRowPreview keeps the speaker prefix but drops the starred action and the quotes.
        assertEquals("Aria: Will you stay?", chatRowPreview(chat.copy(lastMessagePreview = "Aria: *leans in* \"Will you stay?\"")))
    }

    @Test
    fun freshnessAndSignalsDecideTheCard() {
        assertNull(pick(emptyList()))
        val quiet = ChatSessionMeta("s1", "a", "Aria", lastMessagePreview = "You: ok", updatedAt = now, messageCount = 2)
        // A dying streak outranks the reunion fallback...
        assertEquals(HomeSuggestion.StreakSave(5, isMilestone = false), pick(listOf(quiet), streakDays = 5, activeToday = false))
        // ...until it was already the headline today.
        val rested = pick(listOf(quiet), streakDays = 5, activeToday = false, lastShown = mapOf("streak" to now / day))
        assertEquals(HomeSuggestion.TYPE_REUNION, rested?.type)
        // Five sessions all with Aria: suggest the other character.
        val rut = List(5) { quiet.copy(id = "s$it") }
        assertEquals(HomeSuggestion.RutBreaker("Aria", bo), pick(rut))
    }
}
