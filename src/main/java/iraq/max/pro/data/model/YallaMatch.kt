/*
 * Immutable match record: both teams with logos, status and live flag, score, broadcast details,
 * and a date category defaulting to "today".
 */
package iraq.max.pro.data.model

data class YallaMatch(
    val id: String,
    val team1Name: String,
    val team1Logo: String,
    val team2Name: String,
    val team2Logo: String,
    val status: String,
    val isLive: Boolean,
    val time: String,
    val score: String,
    val channel: String,
    val commentator: String,
    val tournament: String,
    val matchUrl: String,
    val dateType: String = "today"
)
