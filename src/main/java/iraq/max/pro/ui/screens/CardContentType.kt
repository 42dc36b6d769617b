package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

/** Gives every channel in the lazy list the same content type. */
internal object CardContentType : (StreamItem) -> String {
    /**
     * One shared type lets any card's composition be reused for any channel.
     */
    override fun invoke(it: StreamItem): String = "channel_card"
}
