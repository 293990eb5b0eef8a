package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.api.ChatRequestMessage
import chat.noko.model.sanitized
import chat.noko.model.sanitizedGallery
import chat.noko.ui.util.stripInlineImages

/**
 * Converts stored chat history (ChatMessage) into the exact wire payload for the
 * chat completion request (ChatRequestMessage). Pure and stateless, kept separate
 * from networking.
 */
object PromptBuilder {

    /** History above this many tokens is evicted to make room. */
    const val HISTORY_EVICT_AT_TOKENS = 128_000L
    /** Eviction trims the oldest turns until the history portion fits within this many tokens. */
    const val HISTORY_EVICT_TARGET_TOKENS = 64_000L
    /** Never trim below the latest exchange, however large it is. */
    private const val HISTORY_MIN_KEEP = 2

    /** Fixed per-turn scaffold token allowance added to the turn estimate. */
    const val SCAFFOLD_TOKENS = 4297L

    /** Token budget for the per-turn recall block of evicted history. */
    const val RECALL_MAX_TOKENS = 1500L
    /** Maximum number of recalled snippets searched per turn. */
    const val RECALL_MAX_SNIPPETS = 5
    private const val RECALL_SNIPPET_MAX_CHARS = 600

    /** Opening line of the recall block. */
    const val RECALL_HEADER = "[Moments from earlier in this story, recalled because they may bear on the current turn. Context only — these are not the present moment, are out of order with it, and must not be answered directly:]"

    /**
     * Estimated token usage of the wire payload, against the context limit capped
     * at [HISTORY_EVICT_AT_TOKENS].
     */
    fun estimateContextUsage(messages: List<ChatMessage>, contextLength: Int, attributeSenders: Boolean = false): ContextUsage {
        // The estimate is built without a continue nudge or profiles, so it covers history and
        // recall only.
        val used = estimatePromptTokens(buildMessages(messages, attributeSenders = attributeSenders))
        // A non-positive contextLength means unknown and falls back to the eviction trigger; a
        // smaller model limit wins. Example: 32,768 stays 32,768.
        val limit = if (contextLength > 0) minOf(HISTORY_EVICT_AT_TOKENS, contextLength.toLong()) else HISTORY_EVICT_AT_TOKENS
        return ContextUsage(used.coerceAtLeast(0), limit)
    }

    /**
     * UTF-8 byte length computed from UTF-16 code units, without materialising the
     * bytes: 1/2/3 bytes for ascending BMP ranges, 4 for a surrogate pair, a lone
     * surrogate counted as three like its U+FFFD replacement.
     */
    internal fun utf8Length(s: String): Long {
        var n = 0L
        var i = 0
        while (i < s.length) {
            val c = s[i]
            n += when {
                c.code < 0x80 -> 1L
                c.code < 0x800 -> 2L
                // A high surrogate counts 4 only when a low surrogate follows; the extra i++ skips
                // that low half so the pair is not counted again. Example: "a€😀" is 1 + 3 + 4 = 8.
                c in '\uD800'..'\uDBFF' && i + 1 < s.length && s[i + 1] in '\uDC00'..'\uDFFF' -> {
                    i++
                    4L
                }
                else -> 3L
            }
            i++
        }
        return n
    }

    /**
     * ~4 UTF-8 bytes per token over every message's content. A portable estimate,
     * weaker than a real tokenizer.
     */
    fun estimatePromptTokens(messages: List<ChatRequestMessage>): Long {
        var bytes = 0L
        for (msg in messages) bytes += utf8Length(msg.content)
        return bytes / 4
    }

    /**
     * Upper-bound micros for this turn's input: the prompt estimate plus
     * [SCAFFOLD_TOKENS] plus the profiles (including every [cast] member), priced at
     * [reserveInputMicrosPerMtok] micros per 1M tokens. A non-positive price means
     * no price is on hand and the estimate is 0.
     */
    fun estimateTurnMicros(
        messages: List<ChatRequestMessage>,
        persona: PersonaEntry?,
        character: PersonaEntry?,
        reserveInputMicrosPerMtok: Long,
        cast: List<PersonaEntry> = emptyList()
    ): Long {
        if (reserveInputMicrosPerMtok <= 0) return 0
        var tokens = estimatePromptTokens(messages) + SCAFFOLD_TOKENS + profileTokens(persona, character)
        // Passing null as persona counts only the member's character fields.
        for (member in cast) tokens += profileTokens(null, member)
        // Multiply before dividing so a small token count is not rounded to zero first. Example:
        // 10,000 tokens at 3,000,000 micros per Mtok is 30,000 micros.
        return tokens * reserveInputMicrosPerMtok / 1_000_000
    }

    /** The two profile blocks' contribution, chars÷4. */
    private fun profileTokens(persona: PersonaEntry?, character: PersonaEntry?): Long {
        var chars = 0L
        // Profile sizes are counted in chars, not UTF-8 bytes, unlike the prompt estimate.
        if (persona != null) chars += (persona.name.length + persona.description.length).toLong()
        if (character != null) chars += (character.name.length + character.description.length +
            character.personality.length + character.scenario.length +
            (character.exampleDialogue?.length ?: 0)).toLong()
        return chars / 4
    }

    /**
     * Builds the full request payload. If [continueNudge] is provided (a swipe),
     * it's appended as a trailing USER message so the model continues from the
     * partial assistant turn already in [chatMessages] rather than starting a new one.
     *
     * Long-chat windowing: once the history tokens exceed [HISTORY_EVICT_AT_TOKENS],
     * the oldest turns are dropped whole until they fit within
     * [HISTORY_EVICT_TARGET_TOKENS]. Guard-blocked messages are never sent.
     */
    fun buildMessages(chatMessages: List<ChatMessage>, continueNudge: String? = null, attributeSenders: Boolean = false): List<ChatRequestMessage> = buildList {
        val history = chatMessages.mapNotNull { msg ->
            if (msg.guardBlocked) return@mapNotNull null
            val role = when (msg.role) {
                ChatMessage.Role.USER -> "user"
                ChatMessage.Role.ASSISTANT -> "assistant"
            }
            ChatRequestMessage(role = role, content = wireContent(msg, attributeSenders))
        }
        val trimFrom = evictionStart(history)
        val kept = history.subList(trimFrom, history.size)
        addAll(kept)
        // Evicted turns (if any) become a per-turn recall block, addressed to
        // the latest user message actually kept in this window.
        val recall = recallBlock(history, trimFrom, kept)
        if (recall != null) add(ChatRequestMessage("user", recall))
        if (continueNudge != null) add(ChatRequestMessage("user", continueNudge))
    }

    /**
     * Per-turn recall block over the evicted prefix `history[0, trimFrom)`, searched
     * with the latest kept user message. Snippets are budget-trimmed in relevance
     * order. Null when nothing was evicted or nothing fits.
     */
    private fun recallBlock(
        history: List<ChatRequestMessage>,
        trimFrom: Int,
        kept: List<ChatRequestMessage>,
    ): String? {
        if (trimFrom <= 0) return null
        // With no user message in the kept window there is nothing to search with, so evicted
        // turns are dropped without recall.
        val query = kept.lastOrNull { it.role == "user" }?.content ?: return null
        val droppedContents = history.subList(0, trimFrom).map { it.content }
        val hits = ChatMemoryIndex.search(droppedContents, query, RECALL_MAX_SNIPPETS, 0.0)
        if (hits.isEmpty()) return null
        // Cap checked BEFORE admitting, so the injected block stays within budget.
        var remaining = RECALL_MAX_TOKENS - 49 // reserve for the header
        val keep = mutableListOf<ChatMemoryIndex.Hit>()
        for (hit in hits) {
            val snippet = hit.content.take(RECALL_SNIPPET_MAX_CHARS)
            // Example: a 600-char snippet costs 600/4 + 4 = 154, so at most nine full snippets
            // could fit, though only RECALL_MAX_SNIPPETS are searched.
            val cost = snippet.length / 4 + 4 // + per-block overhead
            // A snippet that does not fit is skipped, not cut, and later, smaller hits may still
            // be admitted.
            if (cost <= remaining) {
                remaining -= cost
                keep += hit.copy(content = snippet)
            }
        }
        if (keep.isEmpty()) return null
        return buildString {
            append(RECALL_HEADER)
            // Hits are admitted in relevance order but emitted in history order, so the recalled
            // moments read chronologically.
            for (hit in keep.sortedBy { it.index }) {
                append("\n\n— ").append(hit.content)
            }
        }
    }

    /**
     * Index of the oldest wire turn that stays inside the eviction window. The newest
     * [HISTORY_MIN_KEEP] turns are always kept; once the running history exceeds
     * [HISTORY_EVICT_AT_TOKENS], the oldest turns are dropped until the history
     * portion fits within [HISTORY_EVICT_TARGET_TOKENS].
     */
    internal fun evictionStart(wire: List<ChatRequestMessage>): Int {
        if (wire.size <= HISTORY_MIN_KEEP) return 0
        // Incremental over the suffix: each message counted once, and the floor is
        // checked before admitting a victim.
        var trimFrom = 0
        var suffixTokens = 0L
        for (end in wire.indices) {
            // Uses chars÷4 rather than the UTF-8 byte estimate, so for non-ASCII text the window
            // can admit more than estimatePromptTokens would count.
            suffixTokens += wire[end].content.length / 4
            // Trimming only starts after the 128k trigger, then cuts down to 64k; the gap keeps
            // the window stable for many turns instead of evicting a turn on every new message.
            if (suffixTokens > HISTORY_EVICT_AT_TOKENS) {
                // Stops shrinking once only the newest HISTORY_MIN_KEEP turns of the prefix ending
                // at end remain, so a single oversized latest exchange is kept even above the
                // target.
                while (suffixTokens > HISTORY_EVICT_TARGET_TOKENS && end - trimFrom + 1 > HISTORY_MIN_KEEP) {
                    suffixTokens -= wire[trimFrom].content.length / 4
                    trimFrom++
                }
            }
        }
        return trimFrom
    }

    /**
     * What a turn sends to the model. An assistant turn sends its prose with inline
     * images stripped, followed by each non-blank display block wrapped in its tag;
     * a turn with no such blocks sends the prose alone, and blank prose is dropped.
     */
    private fun wireContent(msg: ChatMessage, attributeSenders: Boolean = false): String {
        val prose = if (msg.role == ChatMessage.Role.ASSISTANT) {
            // Inline-image payloads are not sent to the model.
            val noImages = stripInlineImages(msg.content)
            val blocks = msg.displayBlocks().filter { it.text.isNotBlank() }
            // Tagged blocks follow the prose; if the stripped prose is blank, only the blocks are
            // sent.
            if (blocks.isEmpty()) noImages
            else {
                val rendered = blocks.joinToString("\n") { "<${it.tag}>${it.text}</${it.tag}>" }
                if (noImages.isBlank()) rendered else noImages + "\n" + rendered
            }
        } else msg.content
        // Group mode attributes turns by author so each character answers the
        // right person.
        return if (attributeSenders && !msg.senderName.isNullOrBlank()) "[${msg.senderName}]\n$prose" else prose
    }

    /**
     * Strip the model's reply-side `[Name]` speaker prefix so the bubble shows only
     * the voice. [speakerName] null/blank → untouched. Removes the tag only when it
     * opens the reply (after leading whitespace).
     */
    fun stripSpeakerTag(content: String, speakerName: String?): String {
        if (speakerName.isNullOrBlank()) return content
        val tag = "[$speakerName]"
        val t = content.trimStart()
        // The tag is checked against the trimmed text, but an unmatched reply comes back with its
        // leading whitespace untouched.
        if (!t.startsWith(tag)) return content
        // Only newlines, spaces and tabs after the tag are removed, so a carriage return or other
        // whitespace stays.
        return t.removePrefix(tag).trimStart('\n', ' ', '\t')
    }

    /**
     * Group mode: cut a turn at the first point the model wrote a line for another
     * participant (`[Name]` at a line start) from [castNames]. A turn that opens with
     * such a line is wholly foreign → "".
     */
    fun truncateAtSpeakerHandoff(content: String, castNames: List<String>): String {
        var cut = content.length
        for (n in castNames) {
            if (n.isBlank()) continue
            val tag = "[$n]"
            // A match at position 0 returns "" at once, even if an earlier name in castNames
            // matched further down.
            if (content.startsWith(tag)) return "" // the turn IS another participant's line
            // Only a tag preceded by a newline counts, so a name in brackets in mid-sentence does
            // not cut the turn.
            val nl = content.indexOf("\n$tag") // line-start block
            // cut keeps the earliest handoff across all names; trimEnd then drops the newline
            // before it.
            if (nl in 0 until cut) cut = nl
        }
        return if (cut == content.length) content else content.substring(0, cut).trimEnd()
    }

    /**
     * Char Engine wire builder: a safety-anchored system scaffold, a profile system
     * block (cast members, the character, the persona), then the transcript.
     *
     * [scene] (group mode, with a non-empty [cast]) adds a `<shared_scene>` block
     * after the profiles and, while no unblocked message exists yet, a single
     * opening directive.
     */
    fun buildCeMessages(
        persona: PersonaEntry?,
        character: PersonaEntry?,
        chatMessages: List<ChatMessage>,
        continueNudge: String? = null,
        replyLength: String = "auto",
        cast: List<PersonaEntry> = emptyList(),
        scene: String? = null,
    ): List<ChatRequestMessage> = buildList {
        // Blank or missing names fall back to "Character" and "User" for template replacement.
        val charName = character?.name?.safeName()?.takeIf(String::isNotBlank) ?: "Character"
        val userName = persona?.name?.safeName()?.takeIf(String::isNotBlank) ?: "User"

        // Scaffold = SCAFFOLD + safety anchor + the rules that apply to this request.
        val rules = buildString {
            append(CePrompt.SCAFFOLD)
            append("\n\n").append(CePrompt.SAFETY_ANCHOR)
            // Group rule only when chatting with a cast.
            if (cast.isNotEmpty()) append("\n\n").append(CePrompt.RULE_GROUP)
            // The character's custom modifiers.
            for (m in character?.customModifiers.orEmpty().sanitized()) {
                append("\n\n").append(CePrompt.customModifierRule(m))
            }
            // The image tool rule, when the gallery yields one.
            CePrompt.imageRule(character?.gallery.orEmpty().sanitizedGallery())?.let {
                append("\n\n").append(it)
            }
            // Explicit reply length; "auto" stays silent.
            when (replyLength) {
                "short" -> append("\n\n").append("Keep replies compact: one to two short paragraphs.")
                "long" -> append("\n\n").append("Write fuller replies: three or more paragraphs with rich sensory detail.")
            }
        }
        // Template variables are replaced once the whole scaffold is built, so modifiers and the
        // image rule are covered.
        add(ChatRequestMessage("system", replaceTemplateVars(rules, charName, userName)))

        // All cast profiles first, then the current character's profile.
        val profiles = buildString {
            for (m in cast) {
                append("<character_profile name=\"").append(m.name.safeName()).append("\">").append('\n')
                if (m.description.isNotBlank()) append("Description: ").append(m.description.neutralizeProfileTags()).append('\n')
                if (m.personality.isNotBlank()) append("Personality: ").append(m.personality.neutralizeProfileTags()).append('\n')
                if (m.scenario.isNotBlank()) append("Scenario: ").append(m.scenario.neutralizeProfileTags()).append('\n')
                append("</character_profile>").append('\n')
            }
            if (character != null) {
                append("<character_profile name=\"").append(character.name.safeName()).append("\">").append('\n')
                if (character.description.isNotBlank()) append("Description: ").append(character.description.neutralizeProfileTags()).append('\n')
                if (character.personality.isNotBlank()) append("Personality: ").append(character.personality.neutralizeProfileTags()).append('\n')
                if (character.scenario.isNotBlank()) append("Scenario: ").append(character.scenario.neutralizeProfileTags()).append('\n')
                character.exampleDialogue?.takeIf(String::isNotBlank)?.let { append("Example dialogue:\n").append(it.neutralizeProfileTags()).append('\n') }
                append("</character_profile>").append('\n')
            }
            if (persona != null) {
                append("<persona_profile name=\"").append(persona.name.safeName()).append("\">").append('\n')
                if (persona.description.isNotBlank()) append(persona.description.neutralizeProfileTags()).append('\n')
                append("</persona_profile>").append('\n')
            }
            // The group's shared scene: only with a non-blank scene and a cast.
            scene?.takeIf { it.isNotBlank() && cast.isNotEmpty() }?.let {
                append("<shared_scene>").append('\n')
                append(it.neutralizeProfileTags()).append('\n')
                append("</shared_scene>").append('\n')
            }
        }.trimEnd()
        // With no cast, character, persona or scene the empty profile block is not sent.
        if (profiles.isNotBlank()) {
            add(ChatRequestMessage("system", replaceTemplateVars(profiles, charName, userName)))
        }

        // The transcript.
        addAll(buildMessages(chatMessages, continueNudge, attributeSenders = cast.isNotEmpty()))

        // The opening directive: group mode only, while every message (if any) is guard-blocked.
        if (!scene.isNullOrBlank() && cast.isNotEmpty() && chatMessages.none { !it.guardBlocked }) {
            add(ChatRequestMessage("user", replaceTemplateVars(CePrompt.OPENING_DIRECTIVE, charName, userName)))
        }
    }

    /**
     * Regeneration directive: asks for a fresh reply in a different direction and
     * lists the discarded [avoid] drafts whose openings and phrasing must not be reused.
     */
    fun buildCeRegenDirective(avoid: List<String>): String = buildString {
        append("Your previous attempt at this reply was discarded. Write a fresh reply that takes a noticeably different direction — different opening words, different beats. Do not reuse the openings or phrasing of these discarded drafts:")
        // Each discarded draft is appended whole on its own bullet line; an empty avoid list
        // leaves just the directive.
        for (d in avoid) { append("\n- "); append(d) }
    }
}
