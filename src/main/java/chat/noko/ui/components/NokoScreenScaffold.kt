package chat.noko.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowBackIosNew
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumFlexibleTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoTopAppBarColors
import org.jetbrains.compose.resources.stringResource

/**
 * Text to the right of the back glyph on iOS. When unset, the generic
 * "back" string is shown instead.
 */
val LocalBackLabel = compositionLocalOf<String?> { null }

/** iOS uses the chevron; other platforms use the standard auto-mirrored arrow. */
val nokoBackIcon: ImageVector
    get() = if (PlatformInfo.isIos) Icons.Rounded.ArrowBackIosNew
    else Icons.AutoMirrored.Rounded.ArrowBack

/**
 * Center-aligned top app bar using the app's top bar colors (`nokoTopAppBarColors`).
 * Use it anywhere a screen isn't a fixed [NokoScreenScaffold] shell but should
 * still read the same.
 */
@Composable
fun NokoAdaptiveTopBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Only the colors are set here; scroll behavior is left at the default, so this bar does not
    // collapse like the one in NokoScreenScaffold.
    CenterAlignedTopAppBar(
        title = title,
        navigationIcon = navigationIcon,
        actions = actions,
        colors = nokoTopAppBarColors(),
    )
}

/**
 * The leading back control: a round tonal button on Android/desktop, and a
 * native-looking iOS nav-bar item (glyph + the label from [LocalBackLabel]) on iOS.
 * Tapping it plays a haptic tap before calling [onBack].
 */
@Composable
fun NokoBackNavButton(onBack: () -> Unit) {
    val haptics = rememberNokoHaptics()
    // Keyed on both haptics and onBack so a new onBack lambda from the caller replaces the cached
    // click handler; with only one key, a stale onBack could be invoked.
    val backWithHaptic = remember(haptics, onBack) { { haptics.tap(); onBack() } }
    if (PlatformInfo.isIos) {
        // The label falls back to the shared back string when no LocalBackLabel is provided, so
        // the iOS item never renders without text.
        val label = LocalBackLabel.current ?: stringResource(Res.string.common_back)
        TextButton(
            onClick = backWithHaptic,
            contentPadding = PaddingValues(start = 8.dp, end = 12.dp),
        ) {
            // The content description stays the generic back string even when a custom label is
            // shown, so screen readers always announce the action, not the previous screen's
            // title.
            Icon(
                nokoBackIcon,
                contentDescription = stringResource(Res.string.common_back),
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(3.dp))
            // maxLines = 1 keeps a long custom label from wrapping and growing the nav bar's
            // height.
            Text(text = label, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
        }
    } else {
        // 44.dp sizes the round tonal button explicitly rather than relying on the default button
        // size.
        FilledTonalIconButton(
            onClick = backWithHaptic,
            modifier = Modifier.size(44.dp),
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) { Icon(nokoBackIcon, contentDescription = stringResource(Res.string.common_back)) }
    }
}

/**
 * The standard sub-screen chrome — medium flexible top app bar that collapses
 * on scroll, a back button calling [onBack], and the adaptive content frame.
 * Each feature screen drops its content inside [content] instead of
 * re-implementing this shell.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NokoScreenScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The scroll behavior is created per composition of this scaffold, so its collapsed state is
    // tied to this screen and starts expanded each time the screen enters composition.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            MediumFlexibleTopAppBar(
                title = {
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    NokoBackNavButton(onBack = onBack)
                },
                actions = actions,
                // Left-align the title on desktop, center it elsewhere.
                titleHorizontalAlignment =
                    if (PlatformInfo.isDesktop) Alignment.Start else Alignment.CenterHorizontally,
                colors = nokoTopAppBarColors(),
                scrollBehavior = scrollBehavior,
            )
        },
    ) { padding ->
        Box(Modifier.nokoContentFrame()) {
            // The Scaffold's inner padding is handed to content unapplied, so each screen must
            // consume it itself or its first items sit under the top bar.
            content(padding)
        }
    }
}
