/*
 * Serializable import state: operation ids keyed by source index, plus completed source indices.
 */
package chat.noko.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class CharacterImportProgress(
    val operationIds: Map<Int, String> = emptyMap(),
    val completedSourceIndices: Set<Int> = emptySet(),
)
