package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

class MovieItemContentType(
    private val items: List<StreamItem>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
