package chat.noko.ui.util

import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry

/**
 * Contextual home suggestions: the content for the single card that answers "why should I open
 * the app today?" Pure signal → content mapping. [type] is one of the TYPE_* keys.
 */
sealed class HomeSuggestion(val type: String) {

    /** A real storyline moment to pick back up, with its [mood] and the [body] line. */
    data class StoryCall(val meta: ChatSessionMeta, val mood: StoryMood, val body: String, val unread: Boolean) :
        HomeSuggestion(TYPE_STORY)

    /** Streak reminder; [isMilestone] flags a milestone streak. */
    data class StreakSave(val days: Int, val isMilestone: Boolean) : HomeSuggestion(TYPE_STREAK)

    /** Nudge away from the dominant persona ([tag] is its name) toward a [fresh] one. */
    data class RutBreaker(val tag: String, val fresh: PersonaEntry) : HomeSuggestion(TYPE_RUT)

    /** Nudge toward Explore; [hasFav] marks a near-empty gallery (1 char), false a stale one. */
    data class ExploreNudge(val hasFav: Boolean) : HomeSuggestion(TYPE_EXPLORE)

    /** Nudge to create a persona, or to shape an existing one when [hasNamed]. */
    data class PersonaNudge(val hasNamed: Boolean) : HomeSuggestion(TYPE_PERSONA)

    /** A persona to return to, with an optional [line]. */
    data class Reunion(
        val character: PersonaEntry,
        val line: String?,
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
