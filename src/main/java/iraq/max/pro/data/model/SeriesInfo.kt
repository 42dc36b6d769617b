/*
 * Holds a series' descriptive metadata, defaulting every field to empty strings or an empty
 * backdropPath list.
 */
package iraq.max.pro.data.model

data class SeriesInfo(
    val name: String = "",
    val cover: String = "",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: String = "",
    val backdropPath: List<String> = emptyList()
)
