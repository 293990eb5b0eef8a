/*
 * Edits a character's image gallery as a controlled list: the caller owns the images, and each
 * edit to a name, keyword list or usage note goes back through onChange with the item's index and
 * a copy of that image carrying the new value. Each image gets a card with a thumbnail, a remove
 * button wired to onRemove, and three text fields. An add button calls onAdd while the gallery is
 * below its size limit. Only the keyword field keeps local text, remembered per image id, so
 * typing can run ahead of the parsed list the caller stores.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.CharacterImage
import chat.noko.model.MAX_GALLERY_IMAGES
import chat.noko.model.MAX_GALLERY_NAME_CHARS
import chat.noko.model.MAX_GALLERY_WHEN_CHARS
import chat.noko.model.acceptsEdit
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_gallery_desc
import chat.noko.shared.resources.character_gallery_title
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoFieldShape
import org.jetbrains.compose.resources.stringResource

/**
 * Caps the raw keyword text as typed, commas and spaces included, not the count or length of the
 * parsed keywords.
 */
private const val KEYWORD_FIELD_MAX = 160

// Comma separated input becomes a trimmed list without blank entries
private fun parseKeywords(text: String): List<String> =
    text.split(',').map(String::trim).filter(String::isNotEmpty)

@Composable
fun CharacterGalleryEditor(
    gallery: List<CharacterImage>,
    onChange: (Int, CharacterImage) -> Unit,
    onRemove: (Int) -> Unit,
    onAdd: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(Res.string.character_gallery_title), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(Res.string.character_gallery_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // idx is the item's position in this gallery and is what onChange and onRemove report;
        // after a removal, later items shift down and get new indices on the next composition.
        gallery.forEachIndexed { idx, image ->
            NokoSectionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    GalleryThumbnail(image = image, size = 72.dp)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The field shows image.name directly, so typed text appears only once the
                        // caller applies the change; input that acceptsEdit rejects against
                        // MAX_GALLERY_NAME_CHARS never reaches onChange.
                        OutlinedTextField(
                            value = image.name,
                            onValueChange = { if (acceptsEdit(it, image.name, MAX_GALLERY_NAME_CHARS)) onChange(idx, image.copy(name = it)) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Name") },
                            singleLine = true,
                            trailingIcon = {
                                val haptics = rememberNokoHaptics()
                                val onRemoveClick = remember(haptics, onRemove, idx) { { haptics.tap(); onRemove(idx) } }
                                IconButton(onClick = onRemoveClick, shapes = IconButtonDefaults.shapes()) { NokoIcon(Icons.Filled.Close, "Remove image", size = 16.dp) }
                            },
                            shape = nokoFieldShape,
                        )
                    }
                }
                // The field keeps the text as typed, so a trailing comma stays while the next
                // keyword is written; the limit applies to that text. The stored list drops
                // spacing around commas and empty entries: "a ,, b" is stored as ["a", "b"]. When
                // the list changes from outside, the field shows it re-joined with ", ".
                var keywordText by remember(image.id) { mutableStateOf(image.keywords.joinToString(", ")) }
                // Re-syncs the field only when its parsed text no longer matches the stored list.
                // While typing, "a, b," parses to ["a", "b"], which equals image.keywords, so the
                // trailing comma survives; if the caller replaces the list with ["c"], the text
                // becomes "c".
                if (parseKeywords(keywordText) != image.keywords) keywordText = image.keywords.joinToString(", ")
                OutlinedTextField(
                    value = keywordText,
                    onValueChange = {
                        if (acceptsEdit(it, keywordText, KEYWORD_FIELD_MAX)) {
                            // Local text is set before onChange so the raw input is kept as typed,
                            // while the caller receives only the parsed list.
                            keywordText = it
                            onChange(idx, image.copy(keywords = parseKeywords(it)))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Keywords (comma separated)") },
                    shape = nokoFieldShape,
                )
                // Works like the name field: the value comes from image.whenToUse and is checked
                // against MAX_GALLERY_WHEN_CHARS.
                OutlinedTextField(
                    value = image.whenToUse,
                    onValueChange = { if (acceptsEdit(it, image.whenToUse, MAX_GALLERY_WHEN_CHARS)) onChange(idx, image.copy(whenToUse = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("When to use") },
                    shape = nokoFieldShape,
                )
            }
        }
        val addHaptics = rememberNokoHaptics()
        // Keyed on addHaptics and onAdd, so the click lambda is rebuilt only when one of them
        // changes.
        val onAddClick = remember(addHaptics, onAdd) { { addHaptics.tap(); onAdd() } }
        // Disabled once the gallery holds MAX_GALLERY_IMAGES items, so this button cannot call
        // onAdd at the limit.
        FilledTonalButton(onClick = onAddClick, enabled = gallery.size < MAX_GALLERY_IMAGES) {
            NokoIcon(Icons.Filled.Image, null)
            Spacer(Modifier.width(6.dp))
            Text("Add image")
        }
    }
}
