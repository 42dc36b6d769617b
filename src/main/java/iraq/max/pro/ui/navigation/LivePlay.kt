package iraq.max.pro.ui.navigation

import iraq.max.pro.player.ExoPlayerManager

/** Plays a live stream by [title] and [url], with its alternates. */
internal class LivePlay(private val playerManager: ExoPlayerManager) :
        (String, String, List<String>) -> Unit {
    override fun invoke(title: String, url: String, alternates: List<String>) {
        // The stream type is always "live". Alternates are passed through unchanged.
        playerManager.play(title = title, url = url, type = "live", additionalAlternates = alternates)
    }
}
