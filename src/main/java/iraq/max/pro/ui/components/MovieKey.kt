/*
 * Builds keys such as "mv_42_3" for movie id 42 at index 3.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

internal object MovieKey : (Int, StreamItem) -> String {
    override fun invoke(index: Int, movie: StreamItem): String = "mv_${movie.id}_$index"
}
