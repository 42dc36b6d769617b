/*
 * Captures a match, a server and the playback callback, and on invoke passes all three to the view
 * model's playServer.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.MatchServer
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.ui.viewmodel.MatchesViewModel

internal class PlayServerAction(
    private val viewModel: MatchesViewModel,
    private val match: YallaMatch,
    private val server: MatchServer,
    private val onPlayStream: (String, String, List<String>) -> Unit,
) : () -> Unit {
    override fun invoke() = viewModel.playServer(match, server, onPlayStream)
}
