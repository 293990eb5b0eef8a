package chat.noko.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.expressiveLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.google_sans_rounded_bold
import chat.noko.shared.resources.google_sans_rounded_medium
import chat.noko.shared.resources.google_sans_rounded_regular
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoMotion
import org.jetbrains.compose.resources.Font

/** Corner shapes for text fields and cards. */
val nokoFieldShape = RoundedCornerShape(20.dp)
/**
 * Text fields take their shape from the extraSmall slot set in NokoTheme; cards use this one
 * directly.
 */
val nokoCardShape  = RoundedCornerShape(16.dp)

/** The Noko brand purple, primary of the light scheme and inverse primary of the dark one. */
val nokoBrandPurple = Color(0xFF6846F6)
private val BrandPrimaryContainerLight = Color(0xFFE4DFFF)
private val BrandOnPrimaryContainerLight = Color(0xFF1B0064)
private val BrandInversePrimary = Color(0xFFC8BFFF)
private val BrandOnPrimaryDark = Color(0xFF3320A8)
private val BrandPrimaryContainerDark = Color(0xFF4F33DC)

/**
 * The thin divider colour: the scheme's outline variant at 40% alpha.
 */
@Composable
fun nokoSubtleDividerColor(): Color =
    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)

/**
 * Top-bar colours with a transparent container, so the content shows beneath it.
 */
@Composable
fun nokoTopAppBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = Color.Transparent,
)

/** Google Sans (rounded), the brand typeface. SemiBold reuses the medium font file. */
@Composable
private fun nokoTypography(): Typography {
    // Medium and SemiBold map to the same file, so a SemiBold style renders with the medium glyphs
    // and is not synthesised.
    val gs = FontFamily(
        Font(Res.font.google_sans_rounded_regular, FontWeight.Normal),
        Font(Res.font.google_sans_rounded_medium, FontWeight.Medium),
        Font(Res.font.google_sans_rounded_medium, FontWeight.SemiBold),
        Font(Res.font.google_sans_rounded_bold, FontWeight.Bold),
    )
    // Starting from the default Typography keeps the stock sizes, weights and line heights; only
    // the family changes for every one of the fifteen styles.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = gs),
        displayMedium = base.displayMedium.copy(fontFamily = gs),
        displaySmall = base.displaySmall.copy(fontFamily = gs),
        headlineLarge = base.headlineLarge.copy(fontFamily = gs),
        headlineMedium = base.headlineMedium.copy(fontFamily = gs),
        headlineSmall = base.headlineSmall.copy(fontFamily = gs),
        titleLarge = base.titleLarge.copy(fontFamily = gs),
        titleMedium = base.titleMedium.copy(fontFamily = gs),
        titleSmall = base.titleSmall.copy(fontFamily = gs),
        bodyLarge = base.bodyLarge.copy(fontFamily = gs),
        bodyMedium = base.bodyMedium.copy(fontFamily = gs),
        bodySmall = base.bodySmall.copy(fontFamily = gs),
        labelLarge = base.labelLarge.copy(fontFamily = gs),
        labelMedium = base.labelMedium.copy(fontFamily = gs),
        labelSmall = base.labelSmall.copy(fontFamily = gs),
    )
}

/** Collapses the three-state theme preference (system/light/dark) to a single dark/light answer. */
@Composable
fun resolveDarkTheme(mode: ThemeMode): Boolean = when (mode) {
    // Read during composition, so the result follows a system theme change while in SYSTEM mode.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * Applies the brand or dynamic colours, AMOLED surfaces, Google Sans typography, and reduce-motion
 * aware motion to its content. dynamicColor falls back to the brand scheme when
 * platformDynamicColorScheme returns null.
 */
@Composable
fun NokoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    amoled: Boolean = false,
    content: @Composable () -> Unit,
) {
    // A dynamic scheme, when requested and available, replaces the brand scheme entirely.
    // Otherwise the brand purple roles are applied to the stock dark or expressive light scheme.
    val dynamic = if (dynamicColor) platformDynamicColorScheme(darkTheme) else null
    // The dark scheme swaps the light roles: the light container colour becomes the on-container
    // text, and the brand purple becomes the inverse primary.
    val base = dynamic ?: if (darkTheme) darkColorScheme(
        primary = BrandInversePrimary,
        onPrimary = BrandOnPrimaryDark,
        primaryContainer = BrandPrimaryContainerDark,
        onPrimaryContainer = BrandPrimaryContainerLight,
        inversePrimary = nokoBrandPurple,
    ) else expressiveLightColorScheme().copy(
        primary = nokoBrandPurple,
        onPrimary = Color.White,
        primaryContainer = BrandPrimaryContainerLight,
        onPrimaryContainer = BrandOnPrimaryContainerLight,
        inversePrimary = BrandInversePrimary,
    )
    // AMOLED only takes effect in dark mode; requesting it in light mode leaves the scheme
    // unchanged. It also applies on top of a dynamic scheme, overriding its surfaces.
    val colors = if (amoled && darkTheme) base.copy(
        background = Color.Black,
        surface = Color.Black,
        surfaceTint = Color.Transparent,
        // Containers step up from pure black in small increments so cards, chips, and sheets
        // keep separation from the background.
        surfaceContainer = Color(0xFF0A0A0A),
        surfaceContainerHigh = Color(0xFF121212),
        surfaceContainerHighest = Color(0xFF1A1A1A),
        surfaceContainerLow = Color(0xFF050505),
        surfaceContainerLowest = Color.Black,
    ) else base

    // Reduce motion swaps the expressive motion scheme for the snap scheme; the scheme and the
    // motion bundle are re-derived when the preference flips.
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)
    // Keyed on the flag so the scheme object stays the same across recompositions and changes only
    // when reduce motion flips; the theme then sees a new scheme just once per toggle.
    val motionScheme = remember(reduceMotion) {
        if (reduceMotion) SnapMotionScheme else MotionScheme.expressive()
    }
    // Keyed on both inputs so the motion bundle never pairs a stale scheme with the current flag.
    val motion = remember(motionScheme, reduceMotion) { NokoMotion(motionScheme, reduceMotion) }

    // Only extraSmall is overridden; the other shape slots keep Material defaults.
    MaterialExpressiveTheme(
        colorScheme = colors,
        motionScheme = motionScheme,
        shapes = Shapes(extraSmall = nokoFieldShape),
        typography = nokoTypography(),
    ) {
        // Motion is provided inside the Material theme, so content reads the NokoMotion bundle and
        // the theme's motion scheme from the same reduce-motion state.
        CompositionLocalProvider(LocalNokoMotion provides motion, content = content)
    }
}
