/*
 * Imports character bytes with a passphrase through CharacterCodec.importFromNokc, passing the
 * passphrase characters unchanged.
 */
package chat.noko.ui.screens

import chat.noko.core.CharacterCodec

internal suspend fun importWithPassphrase(
    availableBytes: ByteArray,
    passChars: CharArray,
): CharacterCodec.ImportResult = CharacterCodec.importFromNokc(availableBytes, passChars)
