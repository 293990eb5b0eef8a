package chat.noko.ui.platform

/**
 * Desktop never updates via Obtainium; URLs always go through [UrlOpener].
 */
class UpdateChannel(private val opener: UrlOpener) {
    /**
     * Always false on desktop, so callers branching on it take the URL path.
     */
    val viaObtainium: Boolean = false
    fun open(url: String) = opener.open(url)
}
