/*
 * Renders a PIN entry widget: a row of progress dots above a 3x4 keypad. The caller owns the
 * entered text and applies each digit or backspace; the pad only reports key presses and reflects
 * the entered length. Dots animate scale and rotation with shared motion specs, and a changed
 * nonce starts a horizontal shake of the whole row. Each key tracks its own press state through a
 * non-consuming pointer handler to animate its size and color, while the Surface handles the click
 * and the haptic tap.
 */
package chat.noko.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.RoundedPolygon
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.pinEffectsSpec
import chat.noko.ui.motion.pinRejectShake
import chat.noko.ui.motion.pinSpatialSpec
import chat.noko.ui.platform.rememberNokoHaptics
import com.composables.icons.lucide.CornerDownLeft
import com.composables.icons.lucide.Lucide

/**
 * PIN keypad plus entry dots. Keys give haptic tap feedback; filled dots
 * grow and rotate into place, and the dot row shakes when [shakeNonce]
 * changes (unless motion is reduced).
 *
 * [enabled] gates input.
 */
@Composable
fun PinPad(
  entered: String,
  length: Int,
  shakeNonce: Int,
  enabled: Boolean,
  reduceMotion: Boolean,
  onDigit: (Char) -> Unit,
  onBackspace: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(28.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Only the count of entered characters reaches the dots, so digits are never shown; if entered
    // exceeds length, every dot is filled and the extra characters have no dot.
    PinDots(entered.length, length, shakeNonce, reduceMotion)
    PinKeys(enabled, reduceMotion, onDigit, onBackspace)
  }
}

// Each filled dot gets a different MD3 expressive shape, cycled by digit
// position. Empty slots stay circles.
private val dotShapes: List<RoundedPolygon>
  /**
   * A new six-entry list is built on each read; the seventh dot wraps back to Gem (6 % 6 = 0).
   */
  @Composable get() = listOf(
    MaterialShapes.Gem,
    MaterialShapes.Cookie4Sided,
    MaterialShapes.Clover4Leaf,
    MaterialShapes.Cookie6Sided,
    MaterialShapes.Sunny,
    MaterialShapes.Puffy,
  )

// Empty PIN slots: scaled down + tilted, so a freshly-filled dot animates
// up from there.
private const val DOT_EMPTY_SCALE = 0.4f
/**
 * Degrees for graphicsLayer rotationZ; a filling dot turns from -70 to 0 as it grows from 0.4 to
 * 1.
 */
private const val DOT_EMPTY_ROTATION = -70f

@Composable
private fun PinDots(filled: Int, length: Int, shakeNonce: Int, reduceMotion: Boolean) {
  val shake = remember { Animatable(0f) }
  // Keyed on the nonce, so each change cancels any running shake and starts a new one. The initial
  // value 0 is skipped so nothing shakes on first composition. reduceMotion is read only when the
  // effect launches.
  LaunchedEffect(shakeNonce) {
    if (shakeNonce != 0 && !reduceMotion) shake.pinRejectShake()
  }
  // The shake value is read inside the offset lambda, so each frame moves the row during placement
  // without recomposing it; the value is treated as dp.
  Row(
    modifier = Modifier.offset { IntOffset(shake.value.dp.roundToPx(), 0) },
    horizontalArrangement = Arrangement.spacedBy(14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    val shapes = dotShapes
    // With length 4 and filled 2, dots 0 and 1 are on and dots 2 and 3 stay empty circles.
    repeat(length) { i -> PinDot(shapes[i % shapes.size], i < filled, reduceMotion) }
  }
}

@Composable
private fun PinDot(shape: RoundedPolygon, on: Boolean, reduceMotion: Boolean) {
  val m = LocalNokoMotion.current
  // One spec drives both scale and rotation so they move in step.
  val spec = pinSpatialSpec<Float>(m, reduceMotion)
  val scale by animateFloatAsState(
    targetValue = if (on) 1f else DOT_EMPTY_SCALE,
    animationSpec = spec,
  )
  val rotation by animateFloatAsState(
    targetValue = if (on) 0f else DOT_EMPTY_ROTATION,
    animationSpec = spec,
  )
  val color =
    if (on) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.outlineVariant
  // graphicsLayer (not scale modifiers) so scale + rotation never re-lay out.
  val expressive = shape.toShape()
  // The fill shape switches at once between circle and expressive shape while scale and rotation
  // animate toward their targets.
  Box(
    modifier = Modifier
      .size(26.dp)
      .graphicsLayer {
        scaleX = scale
        scaleY = scale
        rotationZ = rotation
      }
      .background(color, if (on) expressive else CircleShape),
  )
}

@Composable
private fun PinKeys(
  enabled: Boolean,
  reduceMotion: Boolean,
  onDigit: (Char) -> Unit,
  onBackspace: () -> Unit,
) {
  Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    listOf("123", "456", "789").forEach { row ->
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Iterating the string yields Char values, which go straight to onDigit.
        row.forEach { digit ->
          PinKey(enabled, reduceMotion, onClick = { onDigit(digit) }) {
            Text(digit.toString(), style = MaterialTheme.typography.headlineSmall)
          }
        }
      }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      // Same 72dp size as a key, which keeps 0 centered under 8.
      Spacer(Modifier.size(72.dp)) // left blank cell
      PinKey(enabled, reduceMotion, onClick = { onDigit('0') }) {
        Text("0", style = MaterialTheme.typography.headlineSmall)
      }
      // Non-tonal rests transparent, so only the pressed color is visible on backspace.
      PinKey(enabled, reduceMotion, tonal = false, onClick = onBackspace) {
        Icon(Lucide.CornerDownLeft, contentDescription = "Backspace")
      }
    }
  }
}

@Composable
private fun PinKey(
  enabled: Boolean,
  reduceMotion: Boolean,
  tonal: Boolean = true,
  onClick: () -> Unit,
  content: @Composable () -> Unit,
) {
  val haptics = rememberNokoHaptics()
  // Set only by the pointer handler below; drives both the scale and the container color.
  var pressed by remember { mutableStateOf(false) }

  val keyScale by animateFloatAsState(
    targetValue = if (pressed) KEY_PRESSED_SCALE else 1f,
    animationSpec = pinSpatialSpec(LocalNokoMotion.current, reduceMotion),
  )
  // Pressed keys animate to primaryContainer, then return to this color on release.
  val rest = if (tonal) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent
  val container by animateColorAsState(
    targetValue = if (pressed) MaterialTheme.colorScheme.primaryContainer else rest,
    animationSpec = pinEffectsSpec(LocalNokoMotion.current, reduceMotion),
  )

  // The haptic tap fires before the caller's callback, and only when the Surface is enabled.
  Surface(
    onClick = {
      haptics.tap()
      onClick()
    },
    modifier = Modifier
      .size(72.dp)
      .pointerInput(enabled) {
        // Keyed on enabled, so the handler restarts on each change, and a disabled key never
        // enters the pressed state.
        if (!enabled) return@pointerInput
        // Track press state without consuming, so the Surface still gets the click.
        awaitEachGesture {
          // The down is taken even if another handler already consumed it.
          awaitFirstDown(requireUnconsumed = false)
          pressed = true
          // Returns on release or on cancellation, and both paths clear pressed.
          waitForUpOrCancellation()
          pressed = false
        }
      }
      .graphicsLayer {
        scaleX = keyScale
        scaleY = keyScale
      },
    enabled = enabled,
    shape = CircleShape,
    color = container,
    contentColor = MaterialTheme.colorScheme.onSurface,
  ) {
    Box(contentAlignment = Alignment.Center) { content() }
  }
}

/**
 * Pressed keys draw at 88%, about 63dp of the 72dp key, without changing layout.
 */
private const val KEY_PRESSED_SCALE = 0.88f
