/*
 * Builds or updates a combined category entry from a separate name and id, shaped like a
 * Map.compute remapping function. A new entry starts with a count of 1, and later calls add their
 * source id.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SourceCreds

private class NamedCategoryMerger(
    private val sourceMode: String,
    private val catName: String,
    private val catId: String,
    private val source: SourceCreds
) : (String, PlaylistCategory?) -> PlaylistCategory {
    override fun invoke(key: String, existing: PlaylistCategory?): PlaylistCategory {
        return if (existing == null) {
            // Merged mode uses the name as the id, so entries match across sources by name.
            PlaylistCategory(
                categoryId = if (sourceMode == "merged") catName else catId,
                categoryName = catName,
                sourceCode = source.code,
                streamCount = 1,
                allIds = mutableMapOf(source.code to catId)
            )
        } else {
            // The ids map is copied and not changed in place, and a repeated source replaces its
            // id while the count still rises.
            existing.copy(
                streamCount = existing.streamCount + 1,
                allIds = existing.allIds.toMutableMap().also { it[source.code] = catId }
            )
        }
    }
}
