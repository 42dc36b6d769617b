package iraq.max.pro.data.local

/**
 * One saved playback position, stored by WatchProgressManager in watch_progress.json.
 */
data class WatchProgressItem(
    val id: String,
    val contentId: String,
    val title: String,
    val type: String = "vod",
    val seriesName: String = "",
    val seasonNum: Int = 0,
    val episodeNum: Int = 0,
    val posterUrl: String = "",
    val playUrl: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isFullyWatched: Boolean = false,
    val lastWatchedTime: Long = 0L
) {
    /** Watched share of the duration, from 0 to 1. */
    val progressPercent: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
