/*
 * Holds the state of a match list screen and of a dialog that finds stream servers for a chosen
 * match. loadMatches fetches the list for the selected date through the repository and stores it
 * as the raw list and in a per-date cache. applyFilter then turns that raw list into the Success
 * state. Clicking a match fills the server flows. playServer picks one playable URL and hands it,
 * with the other servers' URLs as backups, to a caller-supplied callback. Each new load or server
 * lookup cancels the job still running from the previous one.
 */
package iraq.max.pro.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import iraq.max.pro.data.model.MatchServer
import iraq.max.pro.data.model.MatchesUiState
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.data.network.YallaMatchesRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MatchesViewModel(
    private val repository: YallaMatchesRepository = YallaMatchesRepository()
) : ViewModel() {

    /**
     * Starts as Loading because init launches the first load for "today" at construction.
     */
    private val _matchesUiState = MutableStateFlow<MatchesUiState>(MatchesUiState.Loading)
    val matchesUiState: StateFlow<MatchesUiState> = _matchesUiState.asStateFlow()

    /**
     * The value goes to repository.fetchMatches unchanged, and load results compare against it to
     * tell whether they are stale.
     */
    private val _selectedDate = MutableStateFlow("today")
    val selectedDate: StateFlow<String> = _selectedDate.asStateFlow()

    /**
     * applyFilter recognises "live", "finished" and "upcoming"; any other value shows every match.
     */
    private val _selectedFilter = MutableStateFlow("all")
    val selectedFilter: StateFlow<String> = _selectedFilter.asStateFlow()

    /**
     * Non-null while the server dialog is open; cleared when playback starts or the dialog is
     * dismissed.
     */
    private val _resolvingMatch = MutableStateFlow<YallaMatch?>(null)
    val resolvingMatch: StateFlow<YallaMatch?> = _resolvingMatch.asStateFlow()

    private val _availableServers = MutableStateFlow<List<MatchServer>>(emptyList())
    val availableServers: StateFlow<List<MatchServer>> = _availableServers.asStateFlow()

    private val _isResolvingServers = MutableStateFlow(false)
    val isResolvingServers: StateFlow<Boolean> = _isResolvingServers.asStateFlow()

    private val _serverErrorMessage = MutableStateFlow<String?>(null)
    val serverErrorMessage: StateFlow<String?> = _serverErrorMessage.asStateFlow()

    /**
     * Unfiltered list for the selected date; applyFilter reads only this, so it must be set before
     * applyFilter runs.
     */
    private var allFetchedMatches: List<YallaMatch> = emptyList()

    // Thread-safe in-memory cache for loaded matches
    private val cachedMatchesByDate = ConcurrentHashMap<String, List<YallaMatch>>()

    private var matchesJob: Job? = null
    private var serversJob: Job? = null

    init {
        loadMatches("today")
    }

    fun setDateType(date: String) {
        // Reselecting the current date does nothing; refresh is the way to reload it.
        if (_selectedDate.value == date) return
        _selectedDate.value = date
        loadMatches(date)
    }

    fun setFilter(filter: String) {
        _selectedFilter.value = filter
        // While a date loads, or after it failed with nothing cached, the held list is another
        // date's; the load applies the filter when it lands.
        if (_matchesUiState.value !is MatchesUiState.Loading && _matchesUiState.value !is MatchesUiState.Error) applyFilter()
    }

    fun refresh() {
        loadMatches(_selectedDate.value)
    }

    private fun loadMatches(date: String) {
        matchesJob?.cancel()
        matchesJob = viewModelScope.launch {
            // Even a refresh clears the shown list to Loading until a result or the cache answers.
            _matchesUiState.value = MatchesUiState.Loading
            val result = repository.fetchMatches(date)
            
            result.onSuccess { matches ->
                // Ignore result if the user has meanwhile switched date
                if (_selectedDate.value == date) {
                    allFetchedMatches = matches
                    cachedMatchesByDate[date] = matches
                    applyFilter()
                }
            }.onFailure { error ->
                // Only update state if this date is still the active selection
                if (_selectedDate.value == date) {
                    // Fallback to memory cache
                    val cached = cachedMatchesByDate[date]
                    // A failed refresh of "today" after an earlier success shows the cached list
                    // instead of an error.
                    if (cached != null) {
                        allFetchedMatches = cached
                        applyFilter()
                    } else {
                        _matchesUiState.value = MatchesUiState.Error(
                            error.message ?: "تعذر جلب جدول المباريات حالياً، يرجى المحاولة لاحقاً"
                        )
                    }
                }
            }
        }
    }

    private fun applyFilter() {
        val filter = _selectedFilter.value
        // "finished" and "upcoming" depend on the status text containing the word, not on a field.
        // "upcoming" is whatever is neither live nor finished, so every match falls in "upcoming"
        // or in at least one of the other two.
        val filtered = when (filter) {
            "live" -> allFetchedMatches.filter { it.isLive }
            "finished" -> allFetchedMatches.filter { 
                it.status.contains("انتهت") 
            }
            "upcoming" -> allFetchedMatches.filter { 
                !it.isLive && !it.status.contains("انتهت") 
            }
            else -> allFetchedMatches
        }
        // Date and filter travel with the list so the UI can tell which selection it shows.
        _matchesUiState.value = MatchesUiState.Success(filtered, _selectedDate.value, filter)
    }

    fun onMatchClicked(
        match: YallaMatch,
        autoPlayFirst: Boolean = false,
        onPlayDirectly: ((title: String, streamUrl: String, backups: List<String>) -> Unit)? = null
    ) {
        // All dialog state is reset before the lookup starts, so the dialog shows a spinner and no
        // servers left from an earlier match.
        _resolvingMatch.value = match
        _isResolvingServers.value = true
        _serverErrorMessage.value = null
        _availableServers.value = emptyList()

        // A resolution still running for an earlier match is cancelled, so its result cannot
        // replace this match's servers or error.
        serversJob?.cancel()
        serversJob = viewModelScope.launch {
            val result = repository.resolveServersForMatch(match)
            result.onSuccess { servers ->
                _availableServers.value = servers
                _isResolvingServers.value = false
                if (servers.isEmpty()) {
                    // An empty server list counts as success but is reported through the error
                    // message.
                    _serverErrorMessage.value = "لم يتم العثور على سيرفرات بث متاحة لهذه المباراة حالياً"
                } else if (autoPlayFirst && onPlayDirectly != null) {
                    // Filter and extract playable URLs
                    val playableUrls = servers
                        .mapNotNull { it.streamUrl }
                        .filter { url -> isPlayableStreamUrl(url) }
                        .distinct()
                    // When no URL is playable, nothing plays and no error is set. The dialog stays
                    // open with the server list.
                    if (playableUrls.isNotEmpty()) {
                        // Example: stream URLs [a, b, a, c] become [a, b, c] after distinct, so a
                        // plays and [b, c] are backups.
                        val primaryUrl = playableUrls.first()
                        val backups = playableUrls.drop(1)
                        // Clearing this closes the dialog before the player is started.
                        _resolvingMatch.value = null
                        onPlayDirectly(
                            "${match.team1Name} ⚔️ ${match.team2Name}",
                            primaryUrl,
                            backups
                        )
                    }
                }
            }.onFailure { error ->
                _isResolvingServers.value = false
                _serverErrorMessage.value = error.message ?: "تعذر جلب سيرفرات البث، يرجى المحاولة مرة أخرى"
            }
        }
    }

    fun playServer(match: YallaMatch, server: MatchServer, onPlay: (title: String, streamUrl: String, backups: List<String>) -> Unit) {
        viewModelScope.launch {
            // Prefer the server's own stream link when it is playable; otherwise resolve the
            // linked page, and finally fall back to the server URL itself
            val targetUrl = server.streamUrl?.takeIf { isPlayableStreamUrl(it) }
                ?: repository.resolveStreamFromUrl(server.serverUrl)?.takeIf { isPlayableStreamUrl(it) }
                ?: server.serverUrl.takeIf { isPlayableStreamUrl(it) }

            if (targetUrl != null) {
                _resolvingMatch.value = null
                val matchTitle = "${match.team1Name} ⚔️ ${match.team2Name} (${server.name})"
                
                // Provide other resolved servers as backups
                val resolvedServers = _availableServers.value
                // Each server gives its streamUrl, or its serverUrl only when streamUrl is null. A
                // server with a non-playable streamUrl therefore adds no backup. The chosen URL is
                // excluded.
                val backups = resolvedServers
                    .mapNotNull { it.streamUrl ?: it.serverUrl }
                    .filter { url -> isPlayableStreamUrl(url) && url != targetUrl }
                    .distinct()
                
                onPlay(matchTitle, targetUrl, backups)
            } else {
                // The dialog stays open with the error so another server can be chosen.
                _serverErrorMessage.value = "تعذر العثور على رابط بث صالح لهذا السيرفر، جرّب سيرفر آخر"
            }
        }
    }

    private fun isPlayableStreamUrl(value: String): Boolean {
        if (value.isBlank()) return false
        val baseUrl = value.substringBefore('|').trim()
        return baseUrl.startsWith("http://", ignoreCase = true) || 
               baseUrl.startsWith("https://", ignoreCase = true)
    }

    /**
     * Returns every dialog flow to its closed state: no match, no servers, no error, not
     * resolving.
     */
    fun dismissServerDialog() {
        // A resolution still running ends with the dialog, so it neither refills it nor plays.
        serversJob?.cancel()
        _resolvingMatch.value = null
        _availableServers.value = emptyList()
        _serverErrorMessage.value = null
        _isResolvingServers.value = false
    }
}
