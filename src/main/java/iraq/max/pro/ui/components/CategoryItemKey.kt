package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

/** Item key for a category row: the category id joined with its index. */
internal object CategoryItemKey : (Int, PlaylistCategory) -> String {
    /**
     * The index keeps keys unique when ids repeat, e.g. id 5 at index 2 gives 5_2.
     */
    override fun invoke(i: Int, cat: PlaylistCategory): String = "${cat.categoryId}_$i"
}
