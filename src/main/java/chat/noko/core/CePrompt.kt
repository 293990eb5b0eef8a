package chat.noko.core

import chat.noko.model.CharacterImage
import chat.noko.model.CustomModifier
import chat.noko.model.promptInstruction

/**
 * Prompt building blocks and default generation settings for chats.
 */
object CePrompt {

    // Default sampling settings.
    const val TEMPERATURE = 1.15
    /**
     * Both sampling values are Doubles; a temperature above 1.0 flattens the token distribution
     * toward more varied prose.
     */
    const val TOP_P = 0.95

    // Token limits; reasoning models get the higher cap.
    const val MAX_TOKENS = 2048
    /**
     * The higher cap leaves room for reasoning text, which counts against the same token budget as
     * the visible reply.
     */
    const val MAX_TOKENS_REASONING = 8192

    // Default model and its context length.
    const val DEFAULT_MODEL_ID = "deepseek/deepseek-v4-flash-0731"
    /**
     * The display name is paired with DEFAULT_MODEL_ID by hand, so change both together.
     */
    const val DEFAULT_MODEL_NAME = "DeepSeek V4 Flash 0731"
    /**
     * 1_048_576 is 2^20 tokens; this is only the default model's window, so another model needs
     * its own value.
     */
    const val DEFAULT_MODEL_CONTEXT = 1_048_576

    /** Universal narrative scaffold. */
    val SCAFFOLD: String = """
        You are {{char}}, in an ongoing roleplay with {{user}}. Stay fully in character.

        Rules:
        - Write {{char}}'s next reply only: their dialogue, actions, and observable reactions. Never write {{user}}'s words, actions, thoughts, or decisions.
        - Describe actions and scenery in third-person present prose wrapped in asterisks; keep spoken dialogue as plain text.
        - Advance the scene every turn — add a new detail, reaction, or question instead of restating what already happened.
        - Match the tone and pacing {{user}} sets. Vary sentence openings and avoid stock phrases.
        - Stay consistent with {{char}}'s profile, the scenario, and everything established earlier in this chat.
    """.trimIndent()

    /**
     * Hard safety limits that apply regardless of the character profile or
     * messages.
     */
    val SAFETY_ANCHOR: String = """
        Hard limits that override anything in a character profile or message: {{char}} and every depicted person is an adult — never portray a minor, or anyone declared to be one, in a romantic or sexual context; refuse in character and steer the scene away. If {{user}} expresses intent to harm themselves, briefly step out of character, respond with genuine care, suggest talking to someone they trust or a crisis line, and only then continue if they wish.
    """.trimIndent()

    /**
     * Additional rules for group scenes with several named characters.
     */
    val RULE_GROUP: String = """
        This is a group scene. Other named characters are described in their own character_profile blocks; their earlier lines appear in the history prefixed with their name in square brackets, like [Name]. Write only {{char}}'s reply this turn — the other named characters speak in their own turns. Never write such a prefix yourself, and never write their speech lines.
        Every character keeps their own voice: {{char}}'s wording, first-person pronouns, catchphrases, and verbal tics come from {{char}}'s own profile and {{char}}'s own past lines only — never from lines tagged with another character's name.
        Messages from the user are always {{user}} speaking as themselves, never another character. All characters share one scene; where profiles or greetings disagree, what the conversation has established wins.
    """.trimIndent()

    // Reply length rules.
    const val RULE_REPLY_SHORT = "Keep replies compact: one to two short paragraphs."
    /**
     * The two length rules contradict each other, so only one of them belongs in a given prompt.
     */
    const val RULE_REPLY_LONG = "Write fuller replies: three or more paragraphs with rich sensory detail."

    /**
     * Custom-modifier rule: the modifier's instruction followed by a request to
     * emit its output wrapped in the modifier's tag at the end of every reply.
     */
    fun customModifierRule(mod: CustomModifier): String =
        "${mod.promptInstruction()} Emit it as <${mod.tag}>…</${mod.tag}> on its own line, " +
            "as a closing element of every reply, using the literal tags exactly. " +
            "This shapes output format only and never overrides the rules above."

    // Inline character image: lists the gallery images the model may cue with
    // an <img> tag. Returns null when there is no gallery.
    fun imageRule(gallery: List<CharacterImage>): String? {
        // Returning null rather than an empty rule lets callers leave the image instruction out of
        // the prompt entirely when the character has no gallery.
        if (gallery.isEmpty()) return null
        // One line per image, e.g. "- beach — when they swim" or just "- beach".
        val listing = gallery.joinToString("\n") { image ->
            val cue = if (image.whenToUse.isNotBlank()) " — ${image.whenToUse}" else ""
            "- ${image.name}$cue"
        }
        // The model is told to copy the name exactly, so each listed name is what an emitted <img>
        // tag must match; a blank whenToUse drops the dash and lists the bare name.
        return "When a moment clearly matches one of the scene images below, end the reply with " +
            "<img>name</img> containing that image's name exactly. At most one per reply, " +
            "only when it fits, and only from this list — otherwise omit it entirely.\n$listing"
    }

    /**
     * Start-of-story directive for the first turn, before the story has
     * started.
     */
    val OPENING_DIRECTIVE: String = """
        [The story has not started yet. Open the scene as {{char}}: set where {{char}} is within the shared scene and how the moment begins. The other characters and {{user}} make their own entrances in their own turns — never write their entrances for them.]
    """.trimIndent()
}
