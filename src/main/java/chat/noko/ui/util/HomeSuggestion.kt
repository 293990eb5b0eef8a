package chat.noko.ui.util

import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry

/**
 * A suggestion card for the Home screen. [type] is one of the TYPE_* keys.
 */
sealed class HomeSuggestion(val type: String) {

    /** A story session to return to, with its [mood] and a [quote]. */
    data class StoryCall(val meta: ChatSessionMeta, val mood: StoryMood, val quote: String, val unread: Boolean) :
        HomeSuggestion(TYPE_STORY)

    /** Streak reminder; [milestone] flags a milestone streak. */
    data class StreakSave(val days: Int, val milestone: Boolean) : HomeSuggestion(TYPE_STREAK)

    /** Nudge away from the dominant persona toward a neglected one. */
    data class RutBreaker(val dominantName: String, val neglected: PersonaEntry) : HomeSuggestion(TYPE_RUT)

    /** Nudge toward Explore; [newbie] marks a new user. */
    data class ExploreNudge(val newbie: Boolean) : HomeSuggestion(TYPE_EXPLORE)

    /** Nudge to create a persona, or to shape an existing one when [shapeExisting]. */
    data class PersonaNudge(val shapeExisting: Boolean) : HomeSuggestion(TYPE_PERSONA)

    /** A persona to return to, with an optional [quote]. */
    data class Reunion(
        val entry: PersonaEntry,
        val quote: String?,
    ) : HomeSuggestion(TYPE_REUNION)

    /**
     * These strings are the values carried in [type]; renaming one changes every suggestion built
     * with it.
     */
    companion object {
        const val TYPE_STORY = "story"
        const val TYPE_STREAK = "streak"
        const val TYPE_RUT = "rut"
        const val TYPE_EXPLORE = "explore"
        const val TYPE_PERSONA = "persona"
        const val TYPE_REUNION = "reunion"
    }
}
