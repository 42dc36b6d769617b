package iraq.max.pro.ui.components

import iraq.max.pro.data.model.StreamItem

/**
 * The "ch_" prefix keeps channel keys apart from the "mv_" and "sr_" keys.
 * The index in the key keeps two entries with the same id apart. For example, id 7 at index 3
 * gives "ch_7_3".
 */
internal object ChannelKey : (Int, StreamItem) -> String {
    /**
     * The index keeps keys unique when ids repeat: id "42" at index 3 gives "ch_42_3".
     */
    override fun invoke(index: Int, channel: StreamItem): String = "ch_${channel.id}_$index"
}
