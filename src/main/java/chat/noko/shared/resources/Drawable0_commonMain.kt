/*
 * Declares two drawable resources, each created lazily on first access with one unqualified file
 * item under the shared resource directory. A collector registers both under their bare names, and
 * the combined drawable table calls it. The resource id carries a "drawable:" prefix, while the
 * collector key omits it.
 */
@file:OptIn(InternalResourceApi::class)

package chat.noko.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/chat.noko.shared.resources/"

@delegate:ResourceContentHash(1490232682)
internal val Res.drawable.noko_mark: DrawableResource by lazy { DrawableResource("drawable:noko_mark", setOf(
    ResourceItem(setOf(), "${MD}drawable/noko_mark.xml", -1, -1),
)) }

@delegate:ResourceContentHash(-1006936790)
internal val Res.drawable.noko_mark_mask: DrawableResource by lazy { DrawableResource("drawable:noko_mark_mask", setOf(
    ResourceItem(setOf(), "${MD}drawable/noko_mark_mask.png", -1, -1),
)) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("noko_mark", Res.drawable.noko_mark)
  map.put("noko_mark_mask", Res.drawable.noko_mark_mask)
}
