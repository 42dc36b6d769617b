package iraq.max.pro.data.model

/**
 * sourceCode defaults to "M1", which getSourceDisplayName shows as server 1.
 */
data class SeriesDetail(
    val info: SeriesInfo,
    val seasons: List<SeasonInfo> = emptyList(),
    val episodes: Map<String, List<EpisodeItem>> = emptyMap(),
    val sourceCode: String = "M1"
)

/** The season number under which [episode] is listed, or 1. */
fun SeriesDetail?.seasonOf(episode: EpisodeItem): Int =
    this?.episodes?.entries?.firstOrNull { episode in it.value }?.key?.toIntOrNull() ?: 1
