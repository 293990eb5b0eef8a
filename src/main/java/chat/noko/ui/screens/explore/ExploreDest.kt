package chat.noko.ui.screens.explore

import chat.noko.model.ExploreCardSummary
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Destinations within the Explore navigation graph. [Detail]'s preview is NOT part of its
 * serializable identity (see the nullable [Detail.preview] below).
 */
@Serializable
internal sealed interface ExploreDest {
    /** Card list. */
    @Serializable
    data object List : ExploreDest

    /** Filter screen. */
    @Serializable
    data object Filter : ExploreDest

    /**
     * @param origin Where the detail was opened from; defaults to "grid".
     */
    @Serializable
    data class Detail(
        val id: String,
        val origin: String = "grid",
    ) : ExploreDest {
        /**
         * Summary already held by the caller, used to seed the detail screen.
         *
         * NOT part of the serializable identity of the destination: it is null after
         * deserialization, and the destination then resolves through [id] alone.
         */
        @Transient
        var preview: ExploreCardSummary? = null
            /**
             * Only the constructor below assigns it, so callers cannot replace the seed
             * afterwards.
             */
            private set

        /**
         * Preview sits outside the primary constructor, so equals, hashCode and copy ignore it:
         * Details with equal id and origin compare equal, and copy() yields a null preview.
         */
        constructor(preview: ExploreCardSummary, origin: String) : this(
            id = preview.id,
            origin = origin,
        ) {
            this.preview = preview
        }
    }

    /** Submission screen. */
    @Serializable
    data object Submit : ExploreDest
}
