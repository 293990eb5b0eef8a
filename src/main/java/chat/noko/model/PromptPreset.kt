/*
 * Holds the built-in prompt presets, the reply-length and model ids, and a table of which models
 * each preset supports; isModelSupportedByPreset reads that table and lets a preset missing from
 * it accept any model.
 */
package chat.noko.model

/**
 * --- CE default ---
 */
const val PRESET_ID_DEFAULT = "default"
const val PRESET_ID_CE      = "ce-default"

const val DEFAULT_CONTINUE_NUDGE =
    "Continue your last message without repeating its original content."

/**
 * --- Reply length ---
 */
const val REPLY_LENGTH_AUTO  = "auto"
const val REPLY_LENGTH_SHORT = "short"
const val REPLY_LENGTH_LONG  = "long"

/**
 * --- Selkie ---
 */
const val MODEL_ID_SELKIE   = "selkie"
const val MODEL_NAME_SELKIE = "Selkie"

/**
 * --- Support Matrix ---
 */
val PRESET_SUPPORTED_MODELS: Map<String, Set<String>> = mapOf(
    PRESET_ID_DEFAULT to setOf(MODEL_ID_SELKIE)
)

fun isModelSupportedByPreset(modelId: String, presetId: String): Boolean {
    // A preset with no entry in the map, such as ce-default, sets no limit, so every model id
    // passes.
    val supported = PRESET_SUPPORTED_MODELS[presetId] ?: return true
    return modelId in supported
}

/**
 * --- List of Presets ---
 */
fun builtInPresets(): List<PromptPreset> = listOf(
    PromptPreset(PRESET_ID_DEFAULT, "Default"),
    PromptPreset(PRESET_ID_CE, "NokoChat CE")
)

/**
 * Returns the Default preset because it is listed first in builtInPresets.
 */
fun defaultPromptPreset(): PromptPreset = builtInPresets().first()

/** A named prompt preset. */
data class PromptPreset(val id: String, val name: String)
