package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

// List item key: the category id.
object CategoryKeySelectorThree : (Int, PlaylistCategory) -> Any {

    /**
     * The index is ignored. Duplicate category ids would give duplicate keys, which the lazy list
     * rejects.
     */
    override operator fun invoke(index: Int, cat: PlaylistCategory): String {
        return cat.categoryId
    }
}
