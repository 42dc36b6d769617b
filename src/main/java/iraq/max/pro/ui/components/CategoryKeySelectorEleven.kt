package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

// List item key: the category id.
object CategoryKeySelectorEleven : (Int, PlaylistCategory) -> Any {

    /**
     * The index is ignored. Ids must be unique, because duplicate keys make the lazy list throw.
     */
    override operator fun invoke(index: Int, cat: PlaylistCategory): String {
        return cat.categoryId
    }
}
