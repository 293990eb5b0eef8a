/*
 * Defines a stored chat message and its swipe versions. The shown version lives in content, blocks
 * and imageFileName, while alternatives keeps every version. swipeTo and addRegeneration first
 * write the shown version back into its slot, so changes to it are kept, then switch to another
 * slot or add one. Messages are immutable, and every change returns a copy.
 */
package chat.noko.model

import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/** One stored version of an assistant reply that the user can swipe between. */
@Serializable
data class SwipeAlternative(
    val content: String,
    val blocks: List<MessageBlock> = emptyList(),
    val imageFileName: String? = null,
)

/**
 * One chat row. For a reply with alternatives, [content], [blocks] and [imageFileName] show the
 * version at [activeIndex]; the list holds every version.
 */
@Serializable
data class ChatMessage @OptIn(ExperimentalUuidApi::class) constructor(
    val id: String = Uuid.random().toString(),
    val role: Role,
    val content: String,
    val timestamp: Long = Clock.System.now().toEpochMilliseconds(),
    val isGreeting: Boolean = false,
    val guardBlocked: Boolean = false,
    val truncationReason: String? = null,
    val senderName: String? = null,
    val senderCharacterId: String? = null,
    val senderAvatarFileName: String? = null,
    val alternatives: List<SwipeAlternative> = emptyList(),
    val activeIndex: Int = 0,
    val reasoning: String? = null,
    val reasoningMs: Long? = null,
    val blocks: List<MessageBlock> = emptyList(),
    val imageFileName: String? = null,
    /** Thoughts stored by older versions before blocks existed. */
    val internalThoughts: String? = null,
) {
    /**
     * Serialized by name, so USER and ASSISTANT are the stored values.
     */
    @Serializable
    enum class Role { USER, ASSISTANT }

    /** The blocks to show: the message's own, or the legacy thoughts as one block. */
    fun displayBlocks(): List<MessageBlock> =
        if (blocks.isNotEmpty() || internalThoughts.isNullOrBlank()) blocks
        else listOf(MessageBlock(BLOCK_TAG_LEGACY_THOUGHTS, internalThoughts))

    /**
     * Captures only the shown fields; reasoning and the other fields are not part of a version.
     */
    private fun currentAlternative() = SwipeAlternative(content, blocks, imageFileName)

    /** Every version with the shown one written back into its slot. */
    private fun savedAlternatives(): List<SwipeAlternative> =
        if (alternatives.isEmpty()) listOf(currentAlternative())
        else alternatives.mapIndexed { i, alt -> if (i == activeIndex) currentAlternative() else alt }

    /** Shows version [index]; returns this same instance when there is no such other version. */
    fun swipeTo(index: Int): ChatMessage {
        // A message with no alternatives has no valid index, so it never swipes. With three
        // versions and activeIndex 0, index 2 shows version 2, while index 3 returns this.
        if (index == activeIndex || index !in alternatives.indices) return this
        val saved = savedAlternatives()
        val target = saved[index]
        return copy(
            content = target.content,
            blocks = target.blocks,
            imageFileName = target.imageFileName,
            alternatives = saved,
            activeIndex = index,
        )
    }

    /** Keeps the current version and opens an empty slot for a regenerated reply. */
    fun addRegeneration(): ChatMessage {
        // A message without alternatives becomes two slots, e.g. [reply, ""] with activeIndex 1.
        // The shown fields are not cleared and keep the old text until the new reply is written.
        val saved = savedAlternatives() + SwipeAlternative(content = "")
        return copy(alternatives = saved, activeIndex = saved.lastIndex)
    }
}
