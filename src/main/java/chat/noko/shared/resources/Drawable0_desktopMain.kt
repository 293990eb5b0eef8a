/*
 * Adds two more drawable resources, an SVG icon and an SVG tray image, each declared the same lazy
 * way with a single unqualified file. This collector runs after the common drawable collector when
 * the combined table is built, so these entries join that table rather than start it.
 */
@file:OptIn(InternalResourceApi::class)

package chat.noko.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/chat.noko.shared.resources/"

@delegate:ResourceContentHash(-508268447)
internal val Res.drawable.noko_icon: DrawableResource by lazy { DrawableResource("drawable:noko_icon", setOf(
    ResourceItem(setOf(), "${MD}drawable/noko_icon.svg", -1, -1),
)) }

@delegate:ResourceContentHash(-720518054)
internal val Res.drawable.noko_tray: DrawableResource by lazy { DrawableResource("drawable:noko_tray", setOf(
    ResourceItem(setOf(), "${MD}drawable/noko_tray.svg", -1, -1),
)) }

@InternalResourceApi
internal fun _collectDesktopMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("noko_icon", Res.drawable.noko_icon)
  map.put("noko_tray", Res.drawable.noko_tray)
}
