/*
 * Pairs an import event id with the bytes read for it.
 */
package chat.noko.ui

internal class CharacterImportRequest(
    val id: String,
    val bytes: ByteArray,
)
