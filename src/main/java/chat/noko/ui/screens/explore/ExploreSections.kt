package chat.noko.ui.screens.explore

import chat.noko.model.ExploreCardSummary

/**
 * The Popular row and the related rows, bundled as one value.
 */
data class ExploreSections(
    val popular: List<ExploreCardSummary>,
    val relatedRows: List<RelatedRowData>,
)
