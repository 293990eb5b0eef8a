package chat.noko.ui.screens.explore

import chat.noko.core.explore.ExplorePager

/** Requests another page only when the trigger is set. */
internal class PagerLoadTrigger(private val pager: ExplorePager) : suspend (Boolean) -> Unit {
    /** Loads the next pager page when the trigger is true. */
    override suspend fun invoke(trigger: Boolean) {
        // A false trigger does nothing, so a page is requested only on a transition to true.
        if (trigger) {
            pager.loadNext()
        }
    }
}
