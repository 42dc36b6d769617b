/*
 * Holds one season's metadata with defaults for every field, seasonNumber starting at 1.
 */
package iraq.max.pro.data.model

data class SeasonInfo(
    val airDate: String = "",
    val episodeCount: Int = 0,
    val id: String = "",
    val name: String = "",
    val overview: String = "",
    val seasonNumber: Int = 1,
    val cover: String = ""
)
