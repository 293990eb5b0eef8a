/*
 * Root of the Compose resources for this package. readBytes and getUri resolve a relative path
 * inside this package's resources folder, so "drawable/x.svg" becomes
 * composeResources/chat.noko.shared.resources/drawable/x.svg. The nested objects are empty
 * receivers for extension properties.
 */
@file:OptIn(InternalResourceApi::class)

package chat.noko.shared.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Entry point of the app's Compose resources; the accessor files hang their values on the nested objects.
 */
object Res {
    /** Reads the bytes of a file under the resources folder, e.g. "drawable/noko_icon.svg". */
    @ExperimentalResourceApi
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/chat.noko.shared.resources/$path")

    /** The URI of a file under the resources folder. */
    @ExperimentalResourceApi
    fun getUri(path: String): String = getResourceUri("composeResources/chat.noko.shared.resources/$path")

    object drawable

    object string

    object array

    object plurals

    object font
}
