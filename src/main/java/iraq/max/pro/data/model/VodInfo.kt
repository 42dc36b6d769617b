package iraq.max.pro.data.model

/**
 * VodInfo - Represents detailed information for a given movie entry.
 */
data class VodInfo(
    val name: String = "",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: String = "",
    val duration: String = "",
    val backdrop: String = ""
)
