package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry

/** Splits a persona name on whitespace — allocated once instead of per cast member per message. */
private val speakerNameSplit = Regex("\\s+")

/** Splits a user message into mention tokens — allocated once instead of per group message. */
private val speakerTokenSplit = Regex("[^\\p{L}\\p{N}]+")

/**
 * Which group member voices the next reply? Pure and deterministic.
 *
 *  - If the user's message names members (a name token longer than two characters, case-insensitive), the pick
 *    is made among those members.
 *  - Otherwise the whole cast is considered.
 *  - Within that pool, the least-recently-spoken member is picked, so turns alternate fairly.
 */
fun pickNextSpeaker(
    cast: List<PersonaEntry>,
    messages: List<ChatMessage>,
    userText: String?,
): PersonaEntry? {
    if (cast.isEmpty()) return null
    // A single member speaks every time, whether or not they were named.
    if (cast.size == 1) return cast.first()

    // 1) obvious address
    val mentioned = userText?.let { text ->
        val tokens = speakerTokenSplit.split(text).filter { it.isNotEmpty() }
        cast.filter { member -> mentionsName(tokens, member.name) }
    } ?: emptyList()
    // If nobody is named, the whole cast is the pool.
    val pool = mentioned.ifEmpty { cast }

    // 2) least-recently-spoken rotation
    return pool.minByOrNull { member ->
        messages.indexOfLast { it.senderCharacterId == member.id }
    }
}

/**
 * A name whose every word has two or fewer characters can never be mentioned. Matching is
 * whole-token, so "Ann" does not match "Anna".
 */
private fun mentionsName(textTokens: List<String>, name: String): Boolean {
    val nameTokens = name.split(speakerNameSplit).filter { it.length > 2 } // skip "a"/"Mr"
    if (nameTokens.isEmpty()) return false
    return textTokens.any { t -> nameTokens.any { it.equals(t, ignoreCase = true) } }
}
