package chat.noko.ui.screens

class ModelListItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    /**
     * Always null, so every item shares one content type; an index outside items throws first.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { _ -> null }
}
