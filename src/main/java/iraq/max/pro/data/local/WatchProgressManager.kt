/*
 * Keeps a list of watch progress entries in memory as a StateFlow, normally ordered newest-watched
 * first, and mirrors it to a JSON file in the app's files directory. getInstance builds one
 * instance per process, which reads the file once at construction; after that the in-memory list
 * is what readers see. Each change copies the current list, edits the copy, publishes it and
 * queues a background write of that snapshot. Changes are synchronized on the instance so two
 * read-modify-write cycles can't interleave, while readers just scan the current value. Entries
 * are matched by either id or contentId.
 */
package iraq.max.pro.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WatchProgressManager private constructor(private val context: Context) {

    private val gson = Gson()
    // One write at a time, in the order the saves were made, so a newer list is never replaced
    // by an older one and two writes never share the temp file.
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * Holds read-only snapshots; writers assign a new list instead of mutating this one, so
     * collectors see each change as a new value.
     */
    private val _itemsFlow = MutableStateFlow<List<WatchProgressItem>>(emptyList())
    val itemsFlow: StateFlow<List<WatchProgressItem>> = _itemsFlow.asStateFlow()

    companion object {
        /** Finished at 90% or more, or within the last 30 seconds, as saveProgress counts it. */
        fun isCompleted(positionMs: Long, durationMs: Long): Boolean =
            durationMs > 0 && (positionMs.toFloat() / durationMs >= 0.9f || durationMs - positionMs <= 30_000L)

        @Volatile
        private var INSTANCE: WatchProgressManager? = null

        fun getInstance(context: Context): WatchProgressManager {
            // The volatile read skips the lock once an instance exists, and the second check
            // inside the lock stops two threads from both constructing one. Keeping only the
            // application context means the singleton doesn't retain whichever Activity called
            // first.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WatchProgressManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    init {
        // Runs synchronously, so the first getInstance call reads the file on the caller's thread.
        loadFromDisk()
    }

    private fun getStorageFile(): File = File(context.filesDir, "watch_progress.json")

    private fun loadFromDisk() {
        try {
            if (getStorageFile().exists()) {
                val json = getStorageFile().readText()
                val listType = object : TypeToken<List<WatchProgressItem>>() {}.type
                val list: List<WatchProgressItem>? = gson.fromJson(json, listType)
                if (list != null) {
                    // A missing file, malformed JSON or a null parse leaves the list empty; read
                    // errors are printed and swallowed.
                    _itemsFlow.value = list.sortedByDescending { it.lastWatchedTime }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun persistToDisk(list: List<WatchProgressItem>) {
        // The write runs on the scope's single IO worker; callers return before the file is written.
        scope.launch {
            try {
                val json = gson.toJson(list)
                val tempFile = File(context.filesDir, "watch_progress.json.tmp")
                tempFile.writeText(json)
                if (tempFile.exists()) {
                    // The JSON goes to a temp file first and is then renamed over the real one, so
                    // the stored file holds a whole snapshot rather than a partly written one.
                    tempFile.renameTo(getStorageFile())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun saveProgress(item: WatchProgressItem) {
        // Finished when flagged, at 90% or more, or within the last 30 seconds
        val isFinished = item.isFullyWatched ||
                (item.durationMs > 0 && (item.positionMs.toFloat() / item.durationMs >= 0.9f ||
                        (item.durationMs - item.positionMs) <= 30_000L))

        val currentList = _itemsFlow.value.toMutableList()
        // Only the first entry matching either id is replaced.
        val index = currentList.indexOfFirst { it.id == item.id || it.contentId == item.contentId }

        // Any item 30 seconds long or shorter counts as finished at every position, e.g. duration
        // 20_000 and position 1_000 leave 19_000 ≤ 30_000.
        val updatedItem = if (isFinished) {
            item.copy(isFullyWatched = true, lastWatchedTime = System.currentTimeMillis())
        } else {
            // Unfinished items under 5 seconds are ignored without touching the list, e.g.
            // position 4_000 of 3_600_000 is neither 90% nor within 30 s, so nothing is saved.
            if (item.positionMs < 5_000L) {
                return
            }
            item.copy(lastWatchedTime = System.currentTimeMillis())
        }

        if (index >= 0) {
            currentList[index] = updatedItem
        } else {
            currentList.add(0, updatedItem)
        }

        // The stamped item has the newest time, so it always sorts to the front.
        val finalSorted = currentList.sortedByDescending { it.lastWatchedTime }
        _itemsFlow.value = finalSorted
        persistToDisk(finalSorted)
    }

    fun isWatched(contentId: String): Boolean {
        if (contentId.isBlank()) return false
        // Extract numeric or short ID fragment for matching
        val shortId = contentId.removePrefix("series_").removePrefix("vod_").substringAfterLast('_')
        
        // Only fully watched entries count; partial progress never makes this true.
        return _itemsFlow.value.any { item ->
            if (item.isFullyWatched) {
                // Primary ID match, or the same last id fragment (e.g. "vod_501" and "movie_1_501")
                item.contentId == contentId || item.id == contentId ||
                (shortId.length >= 3 && (item.contentId.substringAfterLast('_') == shortId || item.id.substringAfterLast('_') == shortId))
            } else false
        }
    }

    @Synchronized
    fun markAsWatched(contentId: String, watched: Boolean = true) {
        if (contentId.isBlank()) return
        val currentList = _itemsFlow.value.toMutableList()
        // As in saveProgress, only the first match is updated.
        val index = currentList.indexOfFirst { it.id == contentId || it.contentId == contentId }
        
        if (index >= 0) {
            val updatedItem = currentList[index].copy(
                isFullyWatched = watched,
                lastWatchedTime = System.currentTimeMillis()
            )
            currentList[index] = updatedItem
        } else {
            // Create custom progress entry to store watched state
            val dummyItem = WatchProgressItem(
                id = contentId,
                contentId = contentId,
                title = "",
                type = if (contentId.contains("series")) "series" else "vod",
                isFullyWatched = watched,
                lastWatchedTime = System.currentTimeMillis()
            )
            // The list isn't re-sorted here: a new entry goes to the front, but an updated one
            // keeps its position despite its fresh lastWatchedTime until a later saveProgress or
            // reload sorts it.
            currentList.add(0, dummyItem)
        }
        _itemsFlow.value = currentList
        persistToDisk(currentList)
    }

    /** A position as h:mm:ss, or m:ss under an hour. */
    fun format(ms: Long): String {
        // Seconds are truncated, e.g. 3_725_000 ms gives "1:02:05" and 65_000 ms gives "1:05".
        val total = ms / 1000
        return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60)
        else "%d:%02d".format(total / 60, total % 60)
    }

    fun getProgress(contentId: String): WatchProgressItem? {
        return _itemsFlow.value.find { it.contentId == contentId || it.id == contentId }
    }

    fun getProgressForUrl(url: String): WatchProgressItem? {
        if (url.isBlank()) return null
        // A blank url returns null, so entries with an empty playUrl are never matched.
        return _itemsFlow.value.find { it.playUrl == url }
    }

    @Synchronized
    fun deleteProgress(idOrContentId: String) {
        val currentList = _itemsFlow.value.toMutableList()
        // Unlike the update methods, this removes every entry matching either id, and nothing is
        // published or written when none matched.
        val removed = currentList.removeAll { it.id == idOrContentId || it.contentId == idOrContentId }
        if (removed) {
            _itemsFlow.value = currentList
            persistToDisk(currentList)
        }
    }

    @Synchronized
    fun clearAll() {
        _itemsFlow.value = emptyList()
        // The file is kept and overwritten with an empty JSON array rather than deleted.
        persistToDisk(emptyList())
    }
}
