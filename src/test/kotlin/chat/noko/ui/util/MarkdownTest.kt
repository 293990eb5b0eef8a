/*
 * Parses one line with parseMarkdown inside a composition. The line mixes bold, italic, code and
 * strikethrough with a lone asterisk and an unclosed one. The test then checks the text with
 * markers removed and the span style found at each word.
 */
package chat.noko.ui.util

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MarkdownTest {
    @Test
    fun inlineMarkdownBecomesStyledSpans() = runComposeUiTest {
        var out: AnnotatedString? = null
        // Parsed inside setContent and read back after waitForIdle.
        setContent { out = parseMarkdown("**Hi** *waves* `x` ~~no~~ 2 * 3 and *open") }
        waitForIdle()
        val text = out!!
        assertEquals("Hi waves x no 2 * 3 and open", text.text)
        // Returns the styles of spans covering the first index of s; an empty list means that
        // position is unstyled.
        fun styleAt(s: String) = text.spanStyles.filter { text.text.indexOf(s) in it.start until it.end }.map { it.item }
        // single() also fails if two spans overlap the word.
        assertEquals(FontWeight.Bold, styleAt("Hi").single().fontWeight)
        assertEquals(FontStyle.Italic, styleAt("waves").single().fontStyle)
        assertEquals(FontFamily.Monospace, styleAt("x").single().fontFamily)
        assertEquals(TextDecoration.LineThrough, styleAt("no").single().textDecoration)
        // A lone "*" before a space stays literal; an unclosed one runs italic to the end.
        assertEquals(emptyList(), styleAt("2 * 3"))
        assertEquals(FontStyle.Italic, styleAt("open").single().fontStyle)
    }
}
