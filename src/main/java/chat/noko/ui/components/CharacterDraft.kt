/*
 * Holds an editable character as Compose state, filled from a CharacterDraftSnapshot at
 * construction and on each apply call, and turned back into an immutable snapshot by snapshot().
 * Required and blocked modifiers travel together in one ModifierRules value. cleanAltGreetings and
 * canSave derive save-time values from the current state.
 */
package chat.noko.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import chat.noko.model.CharacterImage
import chat.noko.model.CustomModifier

/**
 * Holds an in-progress character edit. Simple fields expose direct state; list fields
 * expose observable collections so rows can be added/removed/updated in place.
 */
class CharacterDraft(snapshot: CharacterDraftSnapshot) {
    var name by mutableStateOf("")
    var tagline by mutableStateOf("")
    var description by mutableStateOf("")
    var personality by mutableStateOf("")
    var scenario by mutableStateOf("")
    var greeting by mutableStateOf("")
    var exampleDialogue by mutableStateOf("")

    /**
     * Required and blocked lists are replaced together, so changing either means assigning a whole
     * new ModifierRules.
     */
    var rules by mutableStateOf(ModifierRules())

    val altGreetings = mutableStateListOf<String>()
    val customModifiers = mutableStateListOf<CustomModifier>()
    val gallery = mutableStateListOf<CharacterImage>()

    init {
        apply(snapshot)
    }

    fun apply(snapshot: CharacterDraftSnapshot) {
        name = snapshot.name
        tagline = snapshot.tagline
        description = snapshot.description
        personality = snapshot.personality
        scenario = snapshot.scenario
        greeting = snapshot.greeting
        exampleDialogue = snapshot.exampleDialogue
        rules = ModifierRules(
            required = snapshot.requiredModifiers,
            blocked = snapshot.blockedModifiers,
        )

        // Clearing before adding makes apply a full replacement; without it a second snapshot
        // would append to the previous entries.
        altGreetings.clear()
        altGreetings.addAll(snapshot.altGreetings)
        customModifiers.clear()
        customModifiers.addAll(snapshot.customModifiers)
        gallery.clear()
        gallery.addAll(snapshot.gallery)
    }

    /**
     * toList copies each state list, so later edits to the draft do not show up in the returned
     * snapshot.
     */
    fun snapshot(): CharacterDraftSnapshot = CharacterDraftSnapshot(
        name = name,
        tagline = tagline,
        description = description,
        personality = personality,
        scenario = scenario,
        greeting = greeting,
        exampleDialogue = exampleDialogue,
        altGreetings = altGreetings.toList(),
        requiredModifiers = rules.required,
        blockedModifiers = rules.blocked,
        customModifiers = customModifiers.toList(),
        gallery = gallery.toList(),
    )

    /**
     * For example, ["  hi ", "  "] becomes ["hi"]; the stored list keeps its blank rows.
     */
    val cleanAltGreetings: List<String>
        get() = altGreetings.map(String::trim).filter(String::isNotBlank)

    /**
     * Only the name is checked, and a whitespace-only name blocks saving.
     */
    val canSave: Boolean get() = name.isNotBlank()
}
