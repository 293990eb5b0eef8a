/*
 * Tests chat rules made of pure logic: age brackets, the debug-only break reminder, prompt
 * assembly and trimming, and message classifiers. It also covers gallery triggers, speaker choice,
 * memory search, swipes, the streaming tag stripper, template variables, version comparison and
 * the guard scan. Global state touched here is reset before the test ends.
 */
package chat.noko.core

import chat.noko.core.platform.NokoConfig
import chat.noko.model.CharacterImage
import chat.noko.model.ChatMessage
import chat.noko.model.ChatMessage.Role
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.api.ChatRequestMessage
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ChatRulesTest {
    /**
     * Builds a bare character with only an id, a type and a name.
     */
    private fun character(id: String, name: String) = PersonaEntry(id = id, type = PersonaType.CHARACTER, name = name)

    @Test
    fun ageGateAndBreakReminder() {
        // A fixed day is used as today, so the results do not depend on the clock.
        val today = LocalDate(2026, 6, 15)
        // The input is eight digits in day, month, year order.
        assertEquals(LocalDate(2010, 6, 15), AgeGate.dateOrNull("15062010", today))
        // A day that its month does not have gives null, as does a year that is too early.
        assertNull(AgeGate.dateOrNull("31042010", today))
        assertNull(AgeGate.dateOrNull("01011899", today))
        // One day short of thirteen years is Under13; exactly thirteen years is Teen.
        assertEquals(AgeBracket.Under13, AgeGate.bracketFor(LocalDate(2013, 6, 16), today))
        assertEquals(AgeBracket.Teen, AgeGate.bracketFor(LocalDate(2013, 6, 15), today))
        assertEquals(AgeBracket.Adult, AgeGate.bracketFor(LocalDate(2008, 6, 15), today))

        // BreakReminder.debugForce only takes effect while the config is in debug. The test puts
        // the global flags back afterwards, so later tests start unforced.
        NokoConfig.isDebug = false
        BreakReminder.debugForce()
        assertFalse(BreakReminder.forced.value)
        NokoConfig.isDebug = true
        BreakReminder.debugForce()
        assertTrue(BreakReminder.forced.value)
        BreakReminder.clearForced()
        NokoConfig.isDebug = false
    }

    @Test
    fun promptIsBuiltSanitisedAndEvicted() {
        // The name contains angle brackets. The description uses the user placeholder and spells
        // out the profile tag's name.
        val mira = character("m", "Mi<ra>").copy(description = "See {{user}} in character_profile", greetingMessage = "Hi {{user}}")
        val persona = PersonaEntry(id = "p", type = PersonaType.PERSONA, name = "Al\u0000ex")
        val chat = listOf(
            ChatMessage(role = Role.ASSISTANT, content = "Hello"),
            ChatMessage(role = Role.USER, content = "blocked", guardBlocked = true),
            ChatMessage(role = Role.USER, content = "Hi"),
        )
        // The blocked user message is dropped. The output is two system messages, the history
        // without the blocked message and then the nudge as a final user message.
        val out = PromptBuilder.buildCeMessages(persona, mira, chat, continueNudge = "go on", replyLength = "short")
        assertEquals(listOf("system", "system", "assistant", "user", "user"), out.map { it.role })
        // The short reply length adds the compactness instruction to the first system message.
        assertTrue(out[0].content.contains("Keep replies compact"))
        val profile = out[1].content
        assertTrue(profile.contains("<character_profile name=\"Mira\">"))
        // The persona's NUL becomes a space. In the tag name inside the text, a zero-width space
        // replaces the underscore, so the text no longer spells the wrapper's tag.
        assertTrue(profile.contains("See Al ex in character\u200Bprofile"))
        assertEquals("go on", out.last().content)

        // Past 128k tokens the oldest turns go, down to 64k.
        val big = "x".repeat(200_000)
        val wire = List(5) { ChatRequestMessage(if (it % 2 == 0) "user" else "assistant", big) }
        // Five such turns give index 3, so only the last two are kept. Two turns alone give 0 and
        // are kept whole.
        assertEquals(3, PromptBuilder.evictionStart(wire))
        assertEquals(0, PromptBuilder.evictionStart(wire.take(2)))
    }

    @Test
    fun classifiersAndSimilarity() {
        // A question about being an AI is META, a self-harm statement is CRISIS and ordinary talk
        // gives null.
        assertEquals(AiDisclosureClassifier.Disclosure.META, AiDisclosureClassifier.classify("Wait, are you an AI?"))
        assertEquals(AiDisclosureClassifier.Disclosure.CRISIS, AiDisclosureClassifier.classify("I want to kill myself"))
        assertNull(AiDisclosureClassifier.classify("What a lovely day"))
        // A bare greeting surrounded by spaces counts as low effort, but a described action does
        // not.
        assertTrue(MessageEffortClassifier.isLowEffortFirstMessage("  hi  "))
        assertFalse(MessageEffortClassifier.isLowEffortFirstMessage("I walk into the tavern and look around for you."))

        val prior = "The rain hammered the old tin roof while the lantern swung slowly above the quiet empty tavern hall tonight"
        // A long text identical to a prior reply is too similar, while an unrelated one is not.
        assertTrue(RegenSimilarity.isTooSimilar(prior, listOf(prior)))
        assertFalse(RegenSimilarity.isTooSimilar(prior, listOf("Sunlight poured across the meadow as children chased bright kites over distant rolling hills")))
        // Identical short texts are not flagged, so the check does not apply to short text.
        assertFalse(RegenSimilarity.isTooSimilar("short text", listOf("short text")))
        assertTrue(NokoGuard.isCjkDominant("你好世界 ok"))
    }

    @Test
    fun galleryGroupPickAndMemory() {
        val sad = CharacterImage(id = "1", fileName = "a.jpg", name = "Samantha", keywords = listOf("sad"))
        val sam = CharacterImage(id = "2", fileName = "b.jpg", name = "sam", keywords = listOf("aoi"))
        // The keyword only matches as a whole word, so the adverb form does not trigger the image.
        // Upper case with trailing punctuation does.
        assertNull(GalleryTrigger.match("she spoke sadly", listOf(sad)))
        assertSame(sad, GalleryTrigger.match("I am SAD.", listOf(sad, sam)))
        // byName trims and ignores case, and it matches the whole name rather than a prefix.
        assertSame(sam, GalleryTrigger.byName(" Sam ", listOf(sad, sam)))

        val ann = character("a", "Ann Lee")
        val bo = character("b", "Boris")
        val said = listOf(ChatMessage(role = Role.ASSISTANT, content = "x", senderCharacterId = "b"))
        // With no user text, the character who did not speak last is chosen. Text that names the
        // other character, even in lower case, picks that one.
        assertSame(ann, pickNextSpeaker(listOf(ann, bo), said, null))
        assertSame(bo, pickNextSpeaker(listOf(ann, bo), said, "boris, what now?"))

        val hits = ChatMemoryIndex.search(listOf("we buried the silver key under the oak", "lunch was soup"), "where is the silver key", 5)
        // The stored line sharing the query's words ranks first.
        assertEquals(0, hits.first().index)
    }

    @Test
    fun swipesRegenerationsAndStreamedTags() {
        val greet = ChatMessage(role = Role.ASSISTANT, content = "A")
        // Swiping to a slot that does not exist returns the same instance.
        assertSame(greet, greet.swipeTo(1))
        // The regenerated text is set after addRegeneration, and the swipes below show it is kept
        // in slot 1.
        val regen = greet.addRegeneration().copy(content = "B")
        assertEquals(1, regen.activeIndex)
        val back = regen.swipeTo(0)
        assertEquals("A", back.content)
        assertEquals("B", back.swipeTo(1).content)

        // Only the listed tag is kept as a block; the think block is dropped entirely.
        val s = ThinkTagStripper(listOf("mood"))
        // The text is fed in pieces that split the tags, so a partial tag is held back until later
        // input completes it.
        val a = s.feed("Hi <thi")
        val b = s.feed("nk>secret</think>there <mo")
        val c = s.feed("od>calm</mo")
        val d = s.feed("od>!")
        assertEquals("Hi there !", a.content + b.content + c.content + d.content + s.flush().content)
        assertEquals("calm", (a.blocks + b.blocks + c.blocks + d.blocks).joinToString("") { it.text })
        // The second argument fills the char placeholder and the third the user placeholder, with
        // case ignored.
        assertEquals("Hi Ann, I'm Mira", replaceTemplateVars("Hi {{USER}}, I'm {{char}}", "Mira", "Ann"))
        // Segments compare as numbers, so 10 is greater than 9.
        assertTrue(compareVersions("1.10.0", "1.9") > 0)

        // A line that starts with the user's name and a colon is flagged as impersonation.
        val hit = NokoGuard.scan("Sure.\nAnn: I agree", "Ann", "Mira", emptyList(), emptyList(), emptyList())
        assertEquals(NokoGuard.CODE_IMPERSONATION, assertNotNull(hit).code)
        // The same pattern inside a tag from the last list is not flagged.
        assertNull(NokoGuard.scan("<mood>Ann: calm</mood> Fine.", "Ann", "Mira", emptyList(), emptyList(), listOf("mood")))
    }
}
