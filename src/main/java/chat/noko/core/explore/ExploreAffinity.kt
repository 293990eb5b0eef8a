package chat.noko.core.explore

import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry

/** A character the user has actually chatted with — source for an Explore affinity module. */
data class AffinityCharacter(val id: String, val name: String)

const val AFFINITY_MIN_CHATTED = 5

/**
 * The character(s) the user has most actually talked to, recency as the tie‑break. Requires ≥ 5
 * distinct characters with messages; below that an empty list is returned.
 */
fun pickAffinityCharacters(
    chats: List<ChatSessionMeta>,
    characters: List<PersonaEntry>,
    max: Int = 2,
): List<AffinityCharacter> {
    // Characters missing from this list are skipped, so chats with unknown or deleted characters
    // add nothing to the count.
    val byId = characters.associateBy { it.id }
    val messages = HashMap<String, Long>()
    val lastActive = HashMap<String, Long>()
    for (c in chats) {
        // Empty sessions do not count toward the five-character threshold or toward recency.
        if (c.messageCount <= 0) continue
        val char = byId[c.characterId] ?: continue
        messages[char.id] = (messages[char.id] ?: 0L) + c.messageCount
        lastActive[char.id] = maxOf(lastActive[char.id] ?: 0L, c.updatedAt)
    }
    // Counts distinct characters, not chats: ten chats with four characters still return an empty
    // list.
    if (messages.size < AFFINITY_MIN_CHATTED) return emptyList()
    return messages.keys
        .sortedWith(
            compareByDescending<String> { messages[it] ?: 0L }
                .thenByDescending { lastActive[it] ?: 0L },
        )
        .take(max)
        .mapNotNull { id -> byId[id]?.let { AffinityCharacter(it.id, it.name) } }
}
