package iraq.max.pro.data.model

// ─── Episode Model ───────────────────────────────────────────────────────────

/**
 * EpisodeItem — حلقة مسلسل واحدة
 */
data class EpisodeItem(
    val id: String,
    val episodeNum: Int = 1,
    val title: String = "",
    val containerExtension: String = "mp4",
    val streamUrl: String = "",
    val alternateStreams: List<String> = emptyList(),
    val sourceCode: String = "M1",
    val duration: String = "",
    val plot: String = "",
    val movieImage: String = ""
)
