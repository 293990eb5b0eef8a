/*
 * Imports a character file in an external format through CharacterCodec, reading the strip-HTML
 * and format-name toggle values once at call time.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.CharacterCodec

internal suspend fun importExternalCharacter(
    availableBytes: ByteArray,
    detected: CharacterCodec.CharacterFormat,
    stripHtml: MutableState<Boolean>,
    formatName: MutableState<Boolean>,
): CharacterCodec.ImportResult? =
    CharacterCodec.importExternal(availableBytes, stripHtml.value, formatName.value, detected)
