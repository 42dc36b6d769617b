package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

// Maps a list index to the key built from the index and the category at it
fun ItemsIndexedKey(
    items: List<PlaylistCategory>,
    key: (Int, PlaylistCategory) -> Any,
): (Int) -> Any {
    // Each key must be unique; an out-of-range index throws.
    return key@{ i ->
        key(i, items[i])
    }
}
