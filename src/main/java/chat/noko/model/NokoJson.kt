/*
 * Declares the single Json configuration that the app's serialization calls share.
 */
package chat.noko.model

import kotlinx.serialization.json.Json

/**
 * The shared Json instance: unknown keys are ignored, defaults are written, and a null field is
 * left out of the encoded object.
 */
val nokoJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    // It also accepts loosely quoted input. coerceInputValues turns a JSON null or an unknown enum
    // value into the field's default.
    isLenient = true
    coerceInputValues = true
}

/** The same instance under the name the HTTP client and Explore navigation use. */
@JvmField
val NokoJson: Json = nokoJson
