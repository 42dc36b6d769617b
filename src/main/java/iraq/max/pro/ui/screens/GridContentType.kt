/*
 * Returns one fixed content-type tag for every grid card, whatever the item.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

internal object GridContentType : (StreamItem) -> Any? {
    override fun invoke(item: StreamItem): Any? = "channel_grid"
}
