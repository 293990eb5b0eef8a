/*
 * Declares three font resources, one per weight file, each lazily built with a single unqualified
 * TTF item, and a collector that registers them by bare name in the combined font table.
 */
@file:OptIn(InternalResourceApi::class)

package chat.noko.shared.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Each resource file keeps its own private copy of this prefix, and a resource path is the prefix
 * plus a kind folder and a file name, for example
 * composeResources/chat.noko.shared.resources/font/google_sans_rounded_bold.ttf.
 */
private const val MD: String = "composeResources/chat.noko.shared.resources/"

@delegate:ResourceContentHash(1819955583)
internal val Res.font.google_sans_rounded_bold: FontResource by lazy { FontResource("font:google_sans_rounded_bold", setOf(
    ResourceItem(setOf(), "${MD}font/google_sans_rounded_bold.ttf", -1, -1),
)) }

@delegate:ResourceContentHash(94575422)
internal val Res.font.google_sans_rounded_medium: FontResource by lazy { FontResource("font:google_sans_rounded_medium", setOf(
    ResourceItem(setOf(), "${MD}font/google_sans_rounded_medium.ttf", -1, -1),
)) }

@delegate:ResourceContentHash(-1192294511)
internal val Res.font.google_sans_rounded_regular: FontResource by lazy { FontResource("font:google_sans_rounded_regular", setOf(
    ResourceItem(setOf(), "${MD}font/google_sans_rounded_regular.ttf", -1, -1),
)) }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("google_sans_rounded_bold", Res.font.google_sans_rounded_bold)
  map.put("google_sans_rounded_medium", Res.font.google_sans_rounded_medium)
  map.put("google_sans_rounded_regular", Res.font.google_sans_rounded_regular)
}
