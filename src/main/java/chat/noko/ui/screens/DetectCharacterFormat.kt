/*
 * Asks CharacterCodec which character format the supplied import bytes use.
 */
package chat.noko.ui.screens

import chat.noko.core.CharacterCodec

internal suspend fun detectCharacterFormat(
    availableBytes: ByteArray,
): CharacterCodec.CharacterFormat =
    CharacterCodec.detectFormat(availableBytes)
