/*
 * Declares three plain enum cases, Native, Browser and Bypass, with no data.
 */
package chat.noko.ui.screens

internal enum class AgeGateResume {
    Native,

    Browser,

    Bypass,
}
