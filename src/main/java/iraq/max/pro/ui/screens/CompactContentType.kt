/*
 * Returns one fixed content-type tag for every compact row, whatever the item.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

internal object CompactContentType : (StreamItem) -> Any? {
    override fun invoke(item: StreamItem): Any? = "channel_compact"
}
