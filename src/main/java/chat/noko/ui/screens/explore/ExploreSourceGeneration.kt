package chat.noko.ui.screens.explore

/**
 * Generation token. A caller captures one with [begin] and later checks it with
 * [isCurrent], so results from an older generation can be dropped.
 */
internal class ExploreSourceGeneration {
    private var value: Int = 0

    fun begin(): Int {
        // Incrementing invalidates every token handed out before.
        value += 1
        return value
    }

    fun isCurrent(generation: Int): Boolean = generation == value
}
