/*
 * Holds the custom modifier record and its limits, then cleans modifier and gallery lists: each
 * cleaner drops invalid entries and duplicates, caps the count, then trims and truncates fields,
 * keeping input order.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomModifier(
    val tag: String,
    val label: String,
    val instruction: String,
    val style: BlockStyle = BlockStyle.THOUGHT,
    val example: String = "",
)

const val MAX_CUSTOM_MODIFIERS = 3
const val MAX_MODIFIER_INSTRUCTION_CHARS = 300
const val MAX_MODIFIER_EXAMPLE_CHARS = 250
const val MAX_MODIFIER_PROMPT_CHARS = 600
const val MAX_MODIFIER_LABEL_CHARS = 24
const val MAX_MODIFIER_TAG_CHARS = 12

const val MAX_GALLERY_IMAGES = 12
const val MAX_GALLERY_NAME_CHARS = 24
const val MAX_GALLERY_WHEN_CHARS = 120
const val MAX_GALLERY_KEYWORDS = 8

const val BLOCK_TAG_IMAGE = "img"
const val BLOCK_TAG_LEGACY_THOUGHTS = "it"

// Tags used by built-in blocks; a custom modifier tag may not reuse any of them
val RESERVED_BLOCK_TAGS: Set<String> = setOf(
    BLOCK_TAG_IMAGE, BLOCK_TAG_LEGACY_THOUGHTS,
    "think", "thinking", "char", "user",
    "internal_thoughts", "character_profile", "persona_profile", "shared_scene", "group_scene",
    "output_format", "hard_limits", "prose_rules", "reply_length", "custom_modifier",
    "rejected_draft", "rejected_opening",
)

/**
 * Must match the whole string: one to twelve lowercase ASCII letters, digits or underscores, so
 * "Mood" or "my-tag" fail.
 */
private val TAG_ALLOWED = Regex("^[a-z0-9_]{1,${MAX_MODIFIER_TAG_CHARS}}$")

/**
 * With a non-blank example, "Be terse" and " hi " give "Be terse\nFollow the example:hi";
 * otherwise only the trimmed instruction.
 */
fun CustomModifier.promptInstruction(): String =
    if (example.isBlank()) instruction.trim()
    else "${instruction.trim()}\nFollow the example:${example.trim()}"

fun isValidBlockTag(tag: String): Boolean =
    TAG_ALLOWED.matches(tag) && tag !in RESERVED_BLOCK_TAGS

/**
 * Filtering comes before distinctBy and take, so rejected entries use none of the three slots:
 * tags a, a, b, c, d keep the first a, b and c.
 */
fun List<CustomModifier>.sanitized(): List<CustomModifier> = this
    .asSequence()
    .filter { isValidBlockTag(it.tag) && it.instruction.isNotBlank() }
    .distinctBy { it.tag }
    .take(MAX_CUSTOM_MODIFIERS)
    .map {
        // A label that is blank after trimming falls back to the tag.
        it.copy(
            label = it.label.trim().take(MAX_MODIFIER_LABEL_CHARS).ifBlank { it.tag },
            instruction = it.instruction.trim().take(MAX_MODIFIER_PROMPT_CHARS),
            example = it.example.trim().take(MAX_MODIFIER_EXAMPLE_CHARS),
        )
    }
    .toList()

fun List<CharacterImage>.sanitizedGallery(): List<CharacterImage> {
    // Names act as lookup keys, so case-insensitive duplicates are dropped
    val seen = mutableSetOf<String>()
    return this
        .asSequence()
        .filter {
            (it.fileName.isNotBlank() || !it.url.isNullOrBlank()) &&
                it.name.isNotBlank() &&
                seen.add(it.name.lowercase())
        }
        .take(MAX_GALLERY_IMAGES)
        .map {
            // Keywords are trimmed, empty ones dropped, exact duplicates removed case-sensitively,
            // then capped at eight.
            it.copy(
                name = it.name.trim().take(MAX_GALLERY_NAME_CHARS),
                keywords = it.keywords
                    .asSequence()
                    .map { kw -> kw.trim() }
                    .filter { kw -> kw.isNotEmpty() }
                    .distinct()
                    .take(MAX_GALLERY_KEYWORDS)
                    .toList(),
                whenToUse = it.whenToUse.trim().take(MAX_GALLERY_WHEN_CHARS),
            )
        }
        .toList()
}
