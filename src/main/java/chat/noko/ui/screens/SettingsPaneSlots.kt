/*
 * Keeps a fixed number of pane slots, each holding a settings target or null, plus a horizontal
 * position for each slot. navigateTo, retain and snapTo all go through slotFor, which reuses a
 * slot already holding the target or else claims one and places it one unit beside the selected
 * slot.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

import chat.noko.ui.motion.NokoPaneMotion

@Stable
internal class SettingsPaneSlots(initial: SettingsPaneTarget) {
    val slots = mutableStateListOf<SettingsPaneTarget?>()
    /**
     * A plain array outside snapshot state, with one offset per slot, all starting at 0f.
     */
    private val positions = FloatArray(SETTINGS_PANE_COUNT)
    var selectedSlot by mutableIntStateOf(0)
        private set

    init {
        repeat(SETTINGS_PANE_COUNT) { index ->
            slots += if (index == 0) initial else null
        }
    }

    fun position(slot: Int): Float = positions[slot]

    private fun slotFor(target: SettingsPaneTarget, motion: NokoPaneMotion): Int {
        // Matching uses data-class equality on depth, route and parent, so an existing slot is
        // reused without being moved.
        slots.indexOf(target).takeIf { it >= 0 }?.let { return it }

        val slot = reusableSettingsPaneSlot(
            paneCount = slots.size,
            selectedPane = selectedSlot,
            occupied = { slots[it] != null },
            alpha = { measuredSlot -> motion.paneAlpha(measuredSlot) },
        )
        motion.hide(slot)
        val currentTarget = slots[selectedSlot]
        val direction = if (currentTarget == null) 1f
        else when {
            // Shallower targets are placed to the left; deeper or same-depth ones to the right.
            target.depth < currentTarget.depth ->
                -1f
            else -> 1f
        }
        // Example: with the selected slot at 2f, a shallower target lands at 1f and a deeper or
        // equal one at 3f.
        positions[slot] = positions[selectedSlot] + direction
        slots[slot] = target
        return slot
    }

    fun navigateTo(target: SettingsPaneTarget, motion: NokoPaneMotion) { selectedSlot = slotFor(target, motion) }

    // Places the target in a slot without selecting it.
    fun retain(target: SettingsPaneTarget, motion: NokoPaneMotion) { slotFor(target, motion) }

    suspend fun snapTo(target: SettingsPaneTarget, motion: NokoPaneMotion) {
        val slot = slotFor(target, motion)
        motion.snapTo(slot, positions[slot])
        selectedSlot = slot
    }
}
