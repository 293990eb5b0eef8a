/*
 * Groups the cards for one related row under its anchor id and name.
 */
package chat.noko.ui.screens.explore

import chat.noko.model.ExploreCardSummary

data class RelatedRowData(
    val anchorId: String,
    val anchorName: String,
    val cards: List<ExploreCardSummary>,
)
