/*
 * Returns one fixed content-type tag for every wide row, whatever the item.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

internal object WideContentType : (StreamItem) -> Any? {
    override fun invoke(item: StreamItem): Any? = "channel_wide"
}
