/*
 * Pairs a name and an avatar file name, each of which may be null.
 */
package chat.noko.ui.screens.chat

internal data class Participant(val name: String?, val avatarFileName: String?)
