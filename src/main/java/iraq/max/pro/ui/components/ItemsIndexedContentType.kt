package iraq.max.pro.ui.components

import iraq.max.pro.data.model.PlaylistCategory

// Every category item has the same (null) content type
fun ItemsIndexedContentType(
    items: List<PlaylistCategory>,
): (Int) -> Any? {
    // Indexing throws for an out-of-range i; the result is always null.
    return { i ->
        items[i]
        null
    }
}
