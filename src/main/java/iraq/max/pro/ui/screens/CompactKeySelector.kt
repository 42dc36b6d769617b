/*
 * Returns the item id as the key, so items that share an id share a key.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

internal object CompactKeySelector : (StreamItem) -> Any? {
    override fun invoke(item: StreamItem): Any? = item.id
}
