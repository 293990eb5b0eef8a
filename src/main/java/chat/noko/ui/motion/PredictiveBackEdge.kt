package chat.noko.ui.motion

// Screen edge a predictive-back swipe starts from.
enum class PredictiveBackEdge {
    /**
     * Kotlin enums are ordered, so LEFT sorts before RIGHT.
     */
    LEFT,
    RIGHT,
}
