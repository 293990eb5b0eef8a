/*
 * Displays a digit-only date field as a slash-separated date while the underlying text stays
 * digits. It formats through DateMask and wraps DateMask's offset conversions, clamping both input
 * and output so cursor positions stay within the digit and masked strings.
 */
@file:JvmName("DateMaskKt")

package chat.noko.ui.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

val dateVisualTransformation: VisualTransformation =
    VisualTransformation { text ->
        val digits = text.text.take(DateMask.DIGITS)
        val masked = DateMask.format(digits)
        TransformedText(
            AnnotatedString(masked),
            object : OffsetMapping {
                // The outer clamp matters when no separator follows yet. For digits "12", offset 2
                // maps to 3, but masked "12" has length 2, so the result becomes 2.
                override fun originalToTransformed(offset: Int): Int =
                    DateMask.originalToTransformed(offset.coerceIn(0, digits.length))
                        .coerceIn(0, masked.length)

                override fun transformedToOriginal(offset: Int): Int =
                    DateMask.transformedToOriginal(offset.coerceIn(0, masked.length))
                        .coerceIn(0, digits.length)
            },
        )
    }
