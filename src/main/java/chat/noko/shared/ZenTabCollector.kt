package chat.noko.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** On tab 1, each emission leaves Zen mode first, otherwise returns to tab 0. */
internal class ZenTabCollector(
    private val selectedTab: MutableIntState,
    private val zenMode: MutableState<Boolean>,
) : FlowCollector<Int> {
    /**
     * Emissions on any tab other than 1 do nothing.
     */
    override suspend fun emit(value: Int) {
        // Zen mode must be left before the tab changes, so leaving tab 1 takes two emissions.
        if (selectedTab.intValue == 1) { if (zenMode.value) zenMode.value = false else selectedTab.intValue = 0 }
    }
}
