/*
 * Builds or updates one combined category entry, shaped like a remapping function for Map.compute.
 * The first source creates the entry with a count of 1, and each later call adds its id and raises
 * the count.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SourceCreds

private class CategoryMerger(
    private val sourceMode: String,
    private val cat: PlaylistCategory,
    private val source: SourceCreds
) : (String, PlaylistCategory?) -> PlaylistCategory {
    override fun invoke(key: String, existing: PlaylistCategory?): PlaylistCategory {
        return if (existing == null) {
            // In merged mode the category name is used as the id; otherwise the source's own id is
            // kept.
            PlaylistCategory(
                categoryId = if (sourceMode == "merged") cat.categoryName else cat.categoryId,
                categoryName = cat.categoryName,
                sourceCode = source.code,
                streamCount = 1,
                allIds = mutableMapOf(source.code to cat.categoryId)
            )
        } else {
            // Entry count 1, ids {A: 3}, plus source B id 7 gives count 2, ids {A: 3, B: 7}; a
            // repeated source overwrites its id but still raises the count.
            existing.copy(
                streamCount = existing.streamCount + 1,
                allIds = existing.allIds.toMutableMap().also { it[source.code] = cat.categoryId }
            )
        }
    }
}
