package chat.noko.core

import chat.noko.model.nokoJson
import chat.noko.model.PersonaEntry

import kotlinx.serialization.json.Json

private const val KEY_API_KEY = "api_key"

private const val KEY_PRESETS_JSON = "prompt_presets_json"

private const val KEY_PERSONAS_JSON = "personas_json"

/**
 * Label for sealing the persona list; changing it leaves data sealed under the old label
 * unreadable by this name.
 */
private const val SEAL_LABEL_PERSONAS = "personas_v1"

/**
 * Language setting value meaning follow the system locale instead of one of the supported tags.
 */
const val APP_LANGUAGE_SYSTEM = "system"

/**
 * Whether a stored model id has to be replaced: true for a missing or blank id,
 * for `yume`, and, while CE Mode is off, for any id containing a `/`.
 */
internal fun shouldCoerceModelId(storedModel: String?, ceModeEnabled: Boolean): Boolean =
    storedModel.isNullOrBlank() ||
        storedModel == "yume" ||
        (!ceModeEnabled && storedModel?.contains('/') == true)

/**
 * Writes a persona list and publishes the new snapshot only when the write
 * reports [EntryWriteResult.SUCCESS]; the write result is returned either way.
 */
internal fun publishPersonasAfterWrite(
    updated: List<PersonaEntry>,
    write: (List<PersonaEntry>) -> EntryWriteResult,
    publish: (List<PersonaEntry>) -> Unit,
): EntryWriteResult {
    // A failed write must not publish, or observers would see personas that were never stored.
    val result = write(updated)
    if (result == EntryWriteResult.SUCCESS) publish(updated)
    return result
}

/**
 * Null unless a debug build assigns it; callers must handle the unset case.
 */
internal var debugSeedHook: (() -> Unit)? = null // debug seam

private val json: Json = nokoJson
