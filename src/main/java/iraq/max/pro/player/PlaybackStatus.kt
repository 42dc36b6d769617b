package iraq.max.pro.player

/**
 * playback state of the player
 */
enum class PlaybackStatus {
    /**
     * Declaration order sets ordinals, so reordering changes ordinal-based comparisons.
     */
    IDLE,
    BUFFERING,
    PLAYING,
    PAUSED,
    ERROR
}
