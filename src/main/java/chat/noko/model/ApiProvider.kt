/*
 * Holds the provider identifier and base URL as compile-time string constants.
 */
package chat.noko.model

const val PROVIDER_ID = "provider"
const val PROVIDER_BASE_URL = "https://openrouter.ai/api/v1/"
