/*
 * Serializable set of stages the import screen can be in.
 */
package chat.noko.ui.screens

import kotlinx.serialization.Serializable

/** Import screen state. */
@Serializable
internal enum class ImportState {
    DETECTING, PASSPHRASE, PREVIEW, IMPORTING, ERROR,
}
