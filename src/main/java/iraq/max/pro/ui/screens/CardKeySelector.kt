package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.StreamItem

/** Item key selector for the lazy channel list. */
internal object CardKeySelector : (StreamItem) -> Any {
    /**
     * Ids must be unique across the list, since lazy lists reject duplicate keys.
     */
    override fun invoke(it: StreamItem): Any = it.id
}
