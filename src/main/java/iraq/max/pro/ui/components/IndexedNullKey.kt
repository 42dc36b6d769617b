/*
 * Index-to-key function that yields null, but first indexes items so that an out-of-range index
 * still throws.
 */
package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

class IndexedNullKey(private val items: List<PlaylistCategory>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
