/*
 * Checks the generated resource accessors against the English source file. One test formats a
 * plain string and a plural through the compose resources library. The other parses strings_en.txt
 * and requires both the same key set and identical text for every key.
 */
package chat.noko.shared.resources

import java.io.File
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(InternalResourceApi::class)
class ResTest {
    @Test
    fun stringsAndPluralsLoadThroughTheLibrary() = runBlocking {
        assertEquals("Free plan", getString(Res.string.settings_account_plan, "Free"))
        assertEquals("1 chat", getPluralString(Res.plurals.persona_list_chats_count, 1, 1))
        assertEquals("3 chats", getPluralString(Res.plurals.persona_list_chats_count, 3, 3))
    }

    @Test
    fun everyStringKeyReadsBackItsSourceText() = runBlocking {
        // Source lines look like string|key|text. A limit of 3 keeps any '|' inside the text, and
        // each literal \n escape becomes a real newline before comparing.
        val source = File("src/main/strings/strings_en.txt").readLines()
            .filter { it.startsWith("string|") }
            .associate { line -> line.split('|', limit = 3).let { it[1] to it[2].replace("\\n", "\n") } }
        // The loop below walks only the generated keys, so this set comparison is what catches
        // keys present only in the source file.
        assertEquals(source.keys, Res.allStringResources.keys)
        for ((key, resource) in Res.allStringResources) assertEquals(source[key], getString(resource), key)
    }
}
