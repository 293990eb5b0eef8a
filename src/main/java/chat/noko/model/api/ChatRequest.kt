/*
 * Models the JSON body of a chat request for kotlinx.serialization, where SerialName maps fields
 * to snake_case keys and every optional setting defaults to null.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * With a Json instance whose encodeDefaults is false, any property still at its default, including
 * stream = false, is left out of the output. The Transient blockTags needs its default, so a
 * decoded request always has it empty.
 */
@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatRequestMessage>,
    val stream: Boolean = false,
    @SerialName("preset_id") val presetId: String? = null,
    val persona: WirePersona? = null,
    val character: WireCharacter? = null,
    /** Cast list; null leaves it out of the request. */
    val cast: List<WireCharacter>? = null,
    val scene: String? = null,
    val modifiers: WireModifiers? = null,
    @SerialName("character_id") val characterId: String? = null,
    @SerialName("regen_avoid") val regenAvoid: List<String>? = null,
    val reasoning: ReasoningConfig? = null,
    @SerialName("stream_options") val streamOptions: StreamOptions? = null,
    // Generation overrides; null leaves the field out of the request.
    val temperature: Double? = null,
    @SerialName("top_p") val topP: Double? = null,
    @SerialName("max_tokens") val maxTokens: Int? = null,
    val stop: List<String>? = null,
    /** Client-side only; omitted from the JSON. */
    @Transient val blockTags: List<String> = emptyList(),
)
