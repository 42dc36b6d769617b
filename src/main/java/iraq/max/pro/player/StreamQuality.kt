package iraq.max.pro.player

/**
 * Represents a video quality/resolution option available in the stream
 */
data class StreamQuality(
    val id: String,
    val label: String,
    val height: Int,
    val width: Int = 0,
    val bitrate: Int = 0,
    val isSelected: Boolean = false,
    val isAuto: Boolean = false,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1
)
