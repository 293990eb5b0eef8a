package chat.noko.ui.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import chat.noko.model.CharacterImage

/**
 * Character images can be dropped into a message as `<img>File Name</img>`; when a
 * message renders, each tag becomes an inline picture instead of literal text.
 */
private val inlineImageRegex = Regex("<img>(.*?)</img>", RegexOption.DOT_MATCHES_ALL)

/** Breaks [content] into ordered prose and image segments, keeping the tag positions. */
fun splitInlineImages(content: String): List<MessageSegment> {
    // Fast path: a message with no opening tag is returned whole as one segment, untouched and
    // untrimmed.
    if ("<img>" !in content) return listOf(MessageSegment.Prose(content))
    val segments = mutableListOf<MessageSegment>()
    var cursor = 0
    inlineImageRegex.findAll(content).forEach { match ->
        val prose = content.substring(cursor, match.range.first).trim('\n')
        if (prose.isNotBlank()) segments += MessageSegment.Prose(prose)
        // A tag holding only whitespace yields no image segment and simply disappears from the
        // output.
        val name = match.groupValues[1].trim()
        if (name.isNotEmpty()) segments += MessageSegment.Image(name)
        // range.last is inclusive, so the next prose run starts one past the closing marker.
        cursor = match.range.last + 1
    }
    val trailing = content.substring(cursor).trim('\n')
    if (trailing.isNotBlank()) segments += MessageSegment.Prose(trailing)
    // Never returns an empty list; a message made only of empty tags still yields one empty prose
    // segment.
    return segments.ifEmpty { listOf(MessageSegment.Prose("")) }
}

/** Drops the image tags (and the now-empty lines) for clean text. */
fun stripInlineImages(content: String): String =
    if ("<img>" !in content) content
    else content.replace(inlineImageRegex, "")
        .lines()
        .filterNot { it.isBlank() }
        .joinToString("\n")

/** The tag form of a file name, to drop into a message. */
fun inlineImageTag(name: String): String = "<img>$name</img>"

/**
 * A [CharacterImage] decoded in place. Prefers the local copy and falls back to the
 * remote URL only if no local path is available.
 */
fun CharacterImage.displayModel(localPath: (fileName: String) -> String?): Any? {
    // A blank file name skips the lookup entirely, and a null from localPath falls through to the
    // URL.
    val local = fileName.takeIf { it.isNotBlank() }?.let(localPath)
    return local ?: url?.takeIf { it.isNotBlank() }
}

/**
 * Every `<img>…</img>` span ([IntRange]) in [content] — the raw tag, markers and image
 * name included.
 */
fun inlineImageTagRanges(content: String): List<IntRange> =
    inlineImageRegex.findAll(content).map { it.range }.toList()

/**
 * Tints `<img>…</img>` tags in the chat editor. Styling mutates nothing about [TextFieldValue]'s
 * text, so the underlying string (and the cursor, which indexes into it) stay untouched.
 */
fun inlineImageTagTransformation(background: Color, foreground: Color): VisualTransformation =
    VisualTransformation { text ->
        val styled = buildAnnotatedString {
            append(text.text)
            inlineImageTagRanges(text.text).forEach {
                addStyle(
                    SpanStyle(color = foreground, background = background),
                    start = it.first,
                    end = it.last + 1,
                )
            }
        }
        // Identity mapping holds only because styling adds no characters; inserting or hiding text
        // here would desync cursor offsets.
        TransformedText(styled, OffsetMapping.Identity)
    }
