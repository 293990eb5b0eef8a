package chat.noko.ui.screens

/** Orders pane slot indices by their current position in [paneSlots]. */
internal class SettingsPaneSlotComparator(
    private val paneSlots: SettingsPaneSlots,
) : Comparator<Int> {
    override fun compare(
        a: Int,
        b: Int,
    ): Int = compareValues(paneSlots.position(a), paneSlots.position(b))
}
