package chat.noko.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlin.time.Clock

/** What a stored entry is: the user's own persona, or a character to chat with. */
@Serializable
enum class PersonaType { CHARACTER, PERSONA, COMMUNITY, USER }

/**
 * One persona or character as kept in the encrypted personas list. Media fields hold bare file
 * names in the avatars folder; [origin] is one of the ORIGIN_* tags.
 */
@Serializable
data class PersonaEntry(
    val id: String,
    val type: PersonaType,
    val name: String,
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val greetingMessage: String? = null,
    val exampleDialogue: String? = null,
    val alternateGreetings: List<String> = emptyList(),
    val requiredModifiers: List<ModifierConstraint> = emptyList(),
    val blockedModifiers: List<String> = emptyList(),
    val customModifiers: List<CustomModifier> = emptyList(),
    val gallery: List<CharacterImage> = emptyList(),
    val avatarFileName: String? = null,
    val wallpaperFileName: String? = null,
    val createdAt: Long = Clock.System.now().toEpochMilliseconds(),
    val origin: String = ORIGIN_LOCAL,
    /** Card fields this app has no column for, kept as they came. */
    val extensions: JsonObject = JsonObject(emptyMap()),
)
