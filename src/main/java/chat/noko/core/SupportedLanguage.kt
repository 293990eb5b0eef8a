/*
 * Pairs a language tag with the language's own name for display.
 */
package chat.noko.core

data class SupportedLanguage(val tag: String, val endonym: String)
