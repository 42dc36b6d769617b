package iraq.max.pro.player

/**
 * represents a selectable track for the player
 */
data class PlayerTrack(
    val id: String,
    val name: String,
    val language: String? = null,
    val isSelected: Boolean = false,
    val groupIndex: Int = 0,
    val trackIndex: Int = 0
)
