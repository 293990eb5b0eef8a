/*
 * Builds lazily initialised lookup tables, one per resource kind, that map a bare resource name to
 * its resource object. Each table starts as an empty mutable map and is filled by calling the
 * per-file collector functions in a fixed sequence. Because of that sequence, a key put by a later
 * collector would replace an earlier one. The map is built once, on first read of the property,
 * and then reused.
 */
package chat.noko.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // Desktop drawables are collected after common ones, so this table holds all four drawable
    // names: noko_mark, noko_mark_mask, noko_icon and noko_tray.
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
        _collectDesktopMainDrawable0Resources(this)
    }
}

@InternalResourceApi
val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
        _collectCommonMainString0Resources(this)
        _collectCommonMainString1Resources(this)
        _collectCommonMainString2Resources(this)
        _collectCommonMainString3Resources(this)
        _collectCommonMainString4Resources(this)
        _collectCommonMainString5Resources(this)
        _collectCommonMainString6Resources(this)
        _collectCommonMainString7Resources(this)
        _collectCommonMainString8Resources(this)
    }
}

@InternalResourceApi
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().apply {
        _collectCommonMainArray0Resources(this)
    }
}

@InternalResourceApi
val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
        _collectCommonMainPlurals0Resources(this)
    }
}

@InternalResourceApi
val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply {
        _collectCommonMainFont0Resources(this)
    }
}
