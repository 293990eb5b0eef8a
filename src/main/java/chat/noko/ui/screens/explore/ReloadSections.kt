/*
 * Reloads explore sections by passing the list state unchanged to loadSections.
 */
package chat.noko.ui.screens.explore

internal suspend fun reloadSections(listState: ExploreListState) = loadSections(listState)
