/*
 * Draws one row of a lazy model list as a ModelCard and is called by the list with each index. The
 * selected look comes from a shared State that holds the chosen model id. A click gives haptic
 * feedback, then on the given coroutine scope stores the model in SettingsManager, aligns the
 * preset and calls the optional callback.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.platform.NokoHaptics
import chat.noko.model.api.ModelInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ModelListItemContent(
    private val items: List<ModelInfo>,
    private val filtered: List<ModelInfo>,
    private val haptics: NokoHaptics,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ceBrowse: Boolean,
    private val onModelSelected: (() -> Unit)?,
    private val selectedModelId: androidx.compose.runtime.State<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val idx = index
        // Reading the State's value here makes the row recompose when the selected id changes.
        val isSelected = items[idx].id == selectedModelId.value
            val position = nokoButtonPositionForIndex(idx, filtered.size)
            // The click lambda is remembered with these keys, so it is rebuilt only when one of
            // them changes, including the model at idx.
            ModelCard(
                model = items[idx],
                isSelected = isSelected,
                modifier = Modifier.padding(horizontal = 16.dp),
                position = position,
                onClick = remember(haptics, scope, items[idx], ceBrowse, onModelSelected) {
                    {
                        haptics.confirm()
                        scope.launch {
                            SettingsManager.setSelectedModel(
                                items[idx].id,
                                items[idx].displayName,
                                items[idx].contextLength,
                                items[idx].reserveInputMicrosPerMtok,
                            )
                            SettingsManager.alignPresetToModel(items[idx].id, ceBrowse)
                            // Runs only after both settings calls have returned inside the
                            // coroutine; a null callback is skipped.
                            onModelSelected?.invoke()
                        }
                    }
                },
            )
    }
}
