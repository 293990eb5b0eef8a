package chat.noko.model

/**
 * Sort options for Explore; [wire] is the string value sent to the server.
 */
enum class ExploreSort(val wire: String) {
    /**
     * Each wire value is the lowercase form of its constant name.
     */
    Recent("recent"),
    Popular("popular"),
    Top("top"),
}
