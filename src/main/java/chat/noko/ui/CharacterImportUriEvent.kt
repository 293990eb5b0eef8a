/*
 * A queued external import event, made of its id and URI string.
 */
package chat.noko.ui

internal class CharacterImportUriEvent(
    val id: String,
    val uri: String,
)
