/*
 * Drives the live TV screen by loading live categories and channels from PlaylistRepository,
 * showing cached data first and then replacing it with fresh results, all published through
 * StateFlows. Every batch of channels passes through mergeChannels into one pool keyed by channel
 * id. After a short debounce and sports-first ordering, that pool is republished as allChannels.
 * Category switches and searches read the pool before touching the cache or the network. Only one
 * foreground load runs at a time, because each full load or category/search fetch cancels the
 * previous contentJob. A preferences observer marks the loaded data stale when the source changes,
 * so the next ensureLoaded call reloads.
 */
package iraq.max.pro.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SportsContentOrder
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.model.isChannelInCategory
import iraq.max.pro.data.repository.PlaylistRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

class LiveTvViewModel(
    internal val repository: PlaylistRepository,
    private val prefs: PreferencesManager
) : ViewModel() {

    // UI State
    internal val _uiState = MutableStateFlow<LiveTvUiState>(LiveTvUiState.Loading)
    /**
     * Read-only view for the UI; the states set in this class are Loading, Success with a channel
     * list, Empty, and Error with a message.
     */
    val uiState: StateFlow<LiveTvUiState> = _uiState.asStateFlow()

    // Categories
    private val _categories = MutableStateFlow<List<PlaylistCategory>>(emptyList())
    val categories: StateFlow<List<PlaylistCategory>> = _categories.asStateFlow()

    // All channels from all categories (unfiltered)
    internal val _allChannels = MutableStateFlow<List<StreamItem>>(emptyList())
    val allChannels: StateFlow<List<StreamItem>> = _allChannels.asStateFlow()

    /**
     * A blank value means no category has been chosen yet, and "all" means the unfiltered list;
     * the load paths treat both as having no concrete category to filter by.
     */
    internal val _selectedCategoryId = MutableStateFlow("")
    val selectedCategoryId: StateFlow<String> = _selectedCategoryId.asStateFlow()

    /**
     * Kept so setSearchQuery can ignore repeated identical input, and so the full load can read
     * the query that was active when it started.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Pending debounce job from setSearchQuery, replaced on every new query.
     */
    private var searchJob: Job? = null
    /**
     * The single foreground load; both loadCategoriesAndChannels and fetchChannels cancel it
     * before starting, so an older request cannot overwrite the state of a newer one.
     */
    private var contentJob: Job? = null
    /**
     * Background prefetch started after a successful full load, cancelled when a new full load
     * begins.
     */
    internal var allChannelsJob: Job? = null
    /**
     * Pending coalesced publish of the pool; replaced under mergeLock on every merge that adds a
     * new id.
     */
    internal var mergeJob: Job? = null
    /**
     * Set before the first load starts, so repeated ensureLoaded calls during that load do not
     * start another one.
     */
    internal var hasLoadedOnce = false
    /**
     * Set by the preferences observer when the source changed; consumed and cleared by
     * ensureLoaded.
     */
    internal var needsSourceReload = false
    /**
     * Snapshot of the source mode and codes that the current data was loaded with, compared
     * against preferences to detect changes.
     */
    internal var loadedSourceMode: String? = null
    internal var loadedSourceCodes: List<String> = emptyList()
    /**
     * Guards the cancel-and-replace of mergeJob, because mergeChannels is called both from
     * viewModelScope on the main dispatcher and from the IO prefetch job.
     */
    internal val mergeLock = Any()

    /**
     * Keyed by StreamItem.id, so a later item with the same id replaces the earlier one; a
     * concurrent map because writers run on several dispatchers at once.
     */
    internal val channelsPool = ConcurrentHashMap<String, StreamItem>()

    init {
        // Emits the mode and codes together, so a change to either one is seen as a single source
        // change.
        viewModelScope.launch {
            // Observe combined source mode and configured codes to trigger cache refresh
            combine(prefs.sourceModeFlow, prefs.configuredSourceCodesFlow) { mode, codes ->
                mode to codes
            }.collect { (newMode, newCodes) ->
                SourceChangeCollector<Unit>(this@LiveTvViewModel).emit(newMode to newCodes)
                // Before the first load nothing is compared, because loadCategoriesAndChannels
                // records the snapshot itself.
                if (hasLoadedOnce) {
                    // For example, if data was loaded with mode "SRC_A" and codes [x], an emission
                    // of ("SRC_B", [x]) or ("SRC_A", [x, y]) counts as changed.
                    val changed = loadedSourceMode != newMode || loadedSourceCodes != newCodes
                    // True only when both the old and the new mode start with "SRC_" and differ.
                    val primaryChanged = loadedSourceMode?.startsWith("SRC_") == true &&
                            newMode.startsWith("SRC_") && loadedSourceMode != newMode

                    // The observer does not reload by itself; it drops the repository cache and
                    // leaves the reload to the next ensureLoaded call.
                    if (changed || primaryChanged) {
                        // Always invalidate cache on source change to prevent stale API results
                        repository.invalidateCache()
                        // Updating the snapshot here makes configChanged in ensureLoaded false, so
                        // needsSourceReload is what triggers that reload.
                        loadedSourceMode = newMode
                        loadedSourceCodes = newCodes
                        needsSourceReload = true
                    }
                }
            }
        }
    }

    /**
     * Merge a new batch of channels into the global channels pool and
     * schedule a coalesced update of the observable [_allChannels] flow.
     */
    fun mergeChannels(newChannels: List<StreamItem>) {
        // An empty batch returns before touching the debounce, so it cannot delay a pending
        // publish.
        if (newChannels.isEmpty()) return

        var modified = false
        newChannels.forEach { channel ->
            if (channelsPool.put(channel.id, channel) == null) {
                modified = true
            }
        }

        // Skips publishing when nothing new arrived and the flow already has content; when the
        // flow is still empty, already pooled items are published anyway so the first batch shows.
        if (!modified && _allChannels.value.isNotEmpty()) return

        synchronized(mergeLock) {
            // Cancelling the pending publish and launching a new one means a burst of merges
            // yields a single publish. For example, merges at 0, 100 and 200 ms publish once, at
            // about 550 ms, with the pool as it is then.
            mergeJob?.cancel()
            mergeJob = viewModelScope.launch(Dispatchers.Default) {
                delay(350) // Coalesce multiple background pages into a single grid update (350ms)
                // Map iteration order is not insertion order, so the visible order comes only from
                // prioritizeStreams.
                val sortedList = channelsPool.values.toList()
                val prioritized = SportsContentOrder.prioritizeStreams(sortedList)
                _allChannels.value = prioritized
            }
        }
    }

    /**
     * Walks the sports-first ordered list through five tiers: the ZION source, the DRAMA_LIVE
     * source, the BEIN_SPORTS content tier, any sports name, and then any real category. The first
     * match wins. A category with id "all" or a blank id is never returned, so the result is null
     * for an empty list or one holding only those.
     */
    private fun findDefaultCategory(categories: List<PlaylistCategory>): PlaylistCategory? {
        if (categories.isEmpty()) return null
        val ordered = SportsContentOrder.prioritizeCategories(categories)
        return ordered.firstOrNull {
            it.sourceCode == "ZION" && it.categoryId != "all" && it.categoryId.isNotBlank()
        } ?: ordered.firstOrNull {
            it.sourceCode == "DRAMA_LIVE" && it.categoryId != "all" && it.categoryId.isNotBlank()
        } ?: ordered.firstOrNull {
            SportsContentOrder.getContentTier(it.categoryName) == SportsContentOrder.ContentTier.BEIN_SPORTS &&
                it.categoryId != "all" && it.categoryId.isNotBlank()
        } ?: ordered.firstOrNull {
            SportsContentOrder.isSportsName(it.categoryName) &&
                it.categoryId != "all" && it.categoryId.isNotBlank()
        } ?: ordered.firstOrNull {
            it.categoryId != "all" && it.categoryId.isNotBlank()
        }
    }

    /**
     * Entry point the screen can call repeatedly. It reloads only on the first call, after the
     * observer flagged a source change, or when preferences already differ from the snapshot
     * before the observer has processed the change.
     */
    fun ensureLoaded() {
        val currentMode = prefs.getSourceMode()
        val currentCodes = prefs.getConfiguredSourceCodes()
        val configChanged = hasLoadedOnce && (loadedSourceMode != currentMode || loadedSourceCodes != currentCodes)

        if (!hasLoadedOnce || needsSourceReload || configChanged) {
            hasLoadedOnce = true
            needsSourceReload = false
            loadCategoriesAndChannels()
        }
    }

    fun loadCategoriesAndChannels(force: Boolean = false) {
        // Update loaded source state
        loadedSourceMode = prefs.getSourceMode()
        loadedSourceCodes = prefs.getConfiguredSourceCodes()

        // Cancels both the previous foreground load and the prefetch so neither writes after this
        // load begins.
        contentJob?.cancel()
        allChannelsJob?.cancel()

        contentJob = viewModelScope.launch {
            // Whatever offline list was shown; used as the fallback for the final state and in the
            // catch block.
            var displayChannels = emptyList<StreamItem>()
            try {
                // The query is captured once; later typing starts its own fetch through
                // setSearchQuery.
                val currentQuery = _searchQuery.value

                // 1. Initial OFFLINE-FIRST Synchronization from memory/disk cache
                val cachedCats = repository.getCachedCategories("live")
                val prioritizedCachedCats = SportsContentOrder.prioritizeCategories(cachedCats)
                if (prioritizedCachedCats.isNotEmpty()) {
                    _categories.value = prioritizedCachedCats
                    // A default is picked only when the user has not selected a category.
                    if (_selectedCategoryId.value.isBlank()) {
                        findDefaultCategory(prioritizedCachedCats)?.let { defaultCat ->
                            _selectedCategoryId.value = defaultCat.categoryId
                        }
                    }
                }

                // Instant Offline-First channel display
                var initialTargetId = _selectedCategoryId.value
                // Without a concrete category there is nothing to filter offline, so the screen
                // shows Loading until fresh data arrives.
                if (initialTargetId.isBlank() || initialTargetId == "all") {
                    _uiState.value = LiveTvUiState.Loading
                } else {
                    // The order is the in-memory pool first, then the disk cache for that
                    // category, then Loading.
                    val inMemoryStreams = _allChannels.value
                    if (inMemoryStreams.isNotEmpty()) {
                        val targetCategory = prioritizedCachedCats.find { it.categoryId == initialTargetId }
                        val filtered = inMemoryStreams.filter { channel ->
                            isChannelInCategory(channel, targetCategory, initialTargetId)
                        }
                        if (filtered.isNotEmpty()) {
                            displayChannels = filterCachedItems(filtered, currentQuery)
                            _uiState.value = LiveTvUiState.Success(displayChannels)
                        } else {
                            val diskStreams = repository.getCachedStreams("live", initialTargetId)
                            val filteredDisk = filterCachedItems(diskStreams, currentQuery)
                            if (filteredDisk.isNotEmpty()) {
                                displayChannels = filteredDisk
                                // The unfiltered disk list goes into the pool, so the whole
                                // category is pooled even when the query shows only part of it.
                                mergeChannels(diskStreams)
                                _uiState.value = LiveTvUiState.Success(displayChannels)
                            } else {
                                _uiState.value = LiveTvUiState.Loading
                            }
                        }
                    } else {
                        val diskStreams = repository.getCachedStreams("live", initialTargetId)
                        val filteredDisk = filterCachedItems(diskStreams, currentQuery)
                        if (filteredDisk.isNotEmpty()) {
                            displayChannels = filteredDisk
                            mergeChannels(diskStreams)
                            _uiState.value = LiveTvUiState.Success(displayChannels)
                        } else {
                            _uiState.value = LiveTvUiState.Loading
                        }
                    }
                }

                // 2. Fetch Fresh Content
                if (force) {
                    // Dropped after the offline display, so a forced load still shows cached data
                    // before fetching fresh data.
                    repository.invalidateCache()
                }

                var categoriesResult = emptyList<PlaylistCategory>()
                var topCategoryResult = emptyList<StreamItem>()

                var selectedIdResult = _selectedCategoryId.value
                // The fast path needs cached categories, a non-forced load and a selected id;
                // otherwise categories must arrive first so a default can be chosen before streams
                // are requested.
                val hasCachedCats = prioritizedCachedCats.isNotEmpty() && !force && selectedIdResult.isNotBlank()

                if (hasCachedCats) {
                    // Launched in this job's scope so cancelling contentJob cancels it too; a
                    // failure is rethrown at await and reaches the catch below.
                    val catsDeferred = async {
                        repository.getCategories("live")
                    }
                    topCategoryResult = repository.getStreams(
                        type = "live",
                        categoryId = selectedIdResult,
                        search = currentQuery,
                        onPartialResult = { list ->
                            if (list.isNotEmpty()) {
                                // Partial results only feed the pool here; uiState is set once the
                                // full result is known.
                                mergeChannels(list)
                            }
                        }
                    )
                    categoriesResult = catsDeferred.await()
                } else {
                    categoriesResult = repository.getCategories("live")
                    val prioritizedFreshCats = SportsContentOrder.prioritizeCategories(categoriesResult)
                    _categories.value = prioritizedFreshCats
                    if (_selectedCategoryId.value.isBlank()) {
                        findDefaultCategory(prioritizedFreshCats)?.let { defaultCat ->
                            _selectedCategoryId.value = defaultCat.categoryId
                        }
                    }
                    // When no default could be chosen, for example because every category id is
                    // "all" or blank, the unfiltered list is fetched.
                    selectedIdResult = _selectedCategoryId.value.ifBlank { "all" }
                    topCategoryResult = repository.getStreams(
                        type = "live",
                        categoryId = selectedIdResult,
                        search = currentQuery,
                        onPartialResult = { cached ->
                            // When cached list partially appears, make it visible instantly
                            if (cached.isNotEmpty()) {
                                mergeChannels(cached)
                            }
                        }
                    )
                }

                // Merge top category results into the global merge pool
                mergeChannels(topCategoryResult)

                // Reconcile/Update global categories state with the latest/freshest list
                val prioritizedFreshCats = SportsContentOrder.prioritizeCategories(categoriesResult)
                // Replaces the cached category list with the fresh one before counts are computed.
                _categories.value = prioritizedFreshCats
                if (_selectedCategoryId.value.isBlank()) {
                    findDefaultCategory(prioritizedFreshCats)?.let { defaultCat ->
                        _selectedCategoryId.value = defaultCat.categoryId
                    }
                }

                // 3. Fall back to all channels when the selected category yields no results
                val isSelectedCategoryEmpty = topCategoryResult.isEmpty() && selectedIdResult != "all"
                // The fallback runs only without a query, because with a query an empty result is
                // a valid answer that ends as Empty. For example, if category "12" returns nothing
                // and the query is blank, the selection switches to "all" and the whole list is
                // fetched.
                if (isSelectedCategoryEmpty && currentQuery.isBlank()) {
                    _selectedCategoryId.value = "all"
                    val retryStreams = repository.getStreams(
                        type = "live",
                        categoryId = "all",
                        search = currentQuery,
                        onPartialResult = { cached ->
                            if (cached.isNotEmpty()) {
                                mergeChannels(cached)
                            }
                        }
                    )
                    topCategoryResult = retryStreams
                    mergeChannels(retryStreams)
                }

                // 4. Determine Counts for Sidebar matching the CURRENT LIVE Pool (not stale cache!)
                val finalAllChannels = if (_allChannels.value.isNotEmpty()) {
                    _allChannels.value
                } else {
                    topCategoryResult
                }

                // Runs off the main thread with the fresh category list and the channel list
                // chosen above.
                val optimizedCategories = withContext(Dispatchers.Default) {
                    CategoryPrioritizer(prioritizedFreshCats, finalAllChannels)()
                }
                _categories.value = optimizedCategories

                // Precedence is fresh results, then the offline list, then an error when no
                // categories came back, and otherwise Empty.
                _uiState.value = when {
                    topCategoryResult.isNotEmpty() -> LiveTvUiState.Success(topCategoryResult)
                    displayChannels.isNotEmpty() -> LiveTvUiState.Success(displayChannels)
                    categoriesResult.isEmpty() -> LiveTvUiState.Error("\u0644\u0645 \u062a\u0635\u0644 \u0623\u0642\u0633\u0627\u0645 \u0623\u0648 \u0642\u0646\u0648\u0627\u062a \u0645\u0646 \u0627\u0644\u0645\u0635\u062f\u0631. \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0643\u0648\u062f \u0648\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629")
                    else -> LiveTvUiState.Empty
                }

                // Launch background channel pool load for instant cross-category search
                startBackgroundChannelLoader(prioritizedFreshCats)

            } catch (e: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of replacing the newer load's
                // state with an error.
                throw e
            } catch (e: Exception) {
                Log.e("LiveTvViewModel", "Error loading channels", e)
                // On failure, keeps any offline list on screen rather than showing an error.
                _uiState.value = if (displayChannels.isNotEmpty()) {
                    LiveTvUiState.Success(displayChannels)
                } else {
                    LiveTvUiState.Error("\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0645\u0635\u0627\u062f\u0631 \u0627\u0644\u0628\u062b\u060c \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0648\u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u0627\u064b")
                }
            }
        }
    }

    private fun startBackgroundChannelLoader(categories: List<PlaylistCategory>) {
        allChannelsJob?.cancel()
        // Runs on IO, in two independent try blocks, so a failure fetching "all" does not stop the
        // per-category prefetch.
        allChannelsJob = viewModelScope.launch(Dispatchers.IO) {
            // This delay also means a rapid reload cancels the prefetch before it issues any
            // request.
            delay(400) // Small delay to let UI render first

            // 0. Attempt to load all channels from direct "all" API / cache for instant cross-category search
            try {
                val cachedAll = repository.getCachedStreams("live", "all")
                if (cachedAll.isNotEmpty()) {
                    // Cached channels are merged first so search has something to work with while
                    // the network fetch runs.
                    mergeChannels(cachedAll)
                }
                // Fetch the live/all stream list from the server when the cache holds fewer than 50 channels
                if (cachedAll.size < 50) {
                    val liveAll = repository.getStreams("live", "all")
                    if (liveAll.isNotEmpty()) {
                        mergeChannels(liveAll)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("LiveTvViewModel", "Direct 'all' streams fetch not available or slow", e)
            }

            try {
                // 1. Load top 8 categories sequentially
                val topCats = categories.filter { it.categoryId != "all" && it.categoryId.isNotBlank() }
                    .take(8)
                for (cat in topCats) {
                    // A category is skipped when the published list already has channels for it;
                    // because publishing is delayed, a category merged moments ago may still be
                    // fetched again.
                    val existing = _allChannels.value.filter { isChannelInCategory(it, cat, cat.categoryId) }
                    if (existing.isEmpty()) {
                        val fetched = repository.getStreams("live", cat.categoryId)
                        if (fetched.isNotEmpty()) {
                            mergeChannels(fetched)
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("LiveTvViewModel", "Pre-fetching top categories encountered an issue", e)
            }
        }
    }

    /**
     * Returns a list to the caller instead of setting uiState, trying the pool, then the cache,
     * then the network, and merging anything it loads.
     */
    suspend fun loadCategoryChannels(categoryId: String): List<StreamItem> {
        // Trimmed so " all " or whitespace-only input takes the unfiltered branch.
        val idSafe = categoryId.trim()
        if (idSafe == "all" || idSafe.isBlank()) {
            val current = _allChannels.value
            // For "all", a non-empty pool is returned as it stands, with no further fetch.
            if (current.isNotEmpty()) return current
            return try {
                val fetched = repository.getStreams("live", "all")
                if (fetched.isNotEmpty()) {
                    mergeChannels(fetched)
                }
                // If the fetch is empty, the current pool is returned instead, which may itself be
                // empty.
                fetched.ifEmpty { _allChannels.value }
            } catch (e: Exception) {
                _allChannels.value
            }
        }

        // 1. Try filtering dynamically from global _allChannels first
        val currentCategories = _categories.value
        val findCat = currentCategories.find { it.categoryId == idSafe }
        val filteredInMemory = _allChannels.value.filter { channel ->
            isChannelInCategory(channel, findCat, idSafe)
        }
        if (filteredInMemory.isNotEmpty()) {
            return filteredInMemory
        }

        // 2. Try to get cached streams from memory/disk cache
        val cached = repository.getCachedStreams("live", idSafe)
        // Cached streams are returned unfiltered, since this method takes no search query.
        if (cached.isNotEmpty()) {
            mergeChannels(cached)
            return cached
        }

        // 3. Fetch fresh from network and merge to global pool if not found locally
        return try {
            val fetched = repository.getStreams("live", idSafe)
            if (fetched.isNotEmpty()) {
                mergeChannels(fetched)
            }
            fetched
        } catch (e: Exception) {
            Log.w("LiveTvViewModel", "Failed to load channels for category: $categoryId", e)
            emptyList()
        }
    }

    fun selectCategory(categoryId: String) {
        // Re-selecting the current category does nothing, so repeated taps do not refetch.
        if (categoryId == _selectedCategoryId.value) return
        _selectedCategoryId.value = categoryId
        val currentSearch = _searchQuery.value
        // The current search text is kept, so switching categories keeps the search filter.
        fetchChannels(categoryId, currentSearch)
    }

    fun setSearchQuery(query: String) {
        if (query == _searchQuery.value) return
        _searchQuery.value = query
        // Each new query cancels the pending one, so only input followed by a 250 ms pause
        // fetches. For example, "b", "be", "bei" typed quickly trigger a single fetch for "bei".
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(250) // High-speed search input debounce
            // The category is read when the debounce fires, so a category switch during the wait
            // is honoured.
            fetchChannels(_selectedCategoryId.value, query)
        }
    }

    private fun fetchChannels(catId: String, query: String) {
        // Before any category has arrived the full load runs again (it reads the query), so the
        // cancel below cannot leave the categories unloaded.
        if (_categories.value.isEmpty()) return loadCategoriesAndChannels()
        // This also cancels a running full load, which is why the guard above sends that case back
        // to the full load.
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            var offlineDisplayList = emptyList<StreamItem>()
            try {
                // 1. Try to show cached streams instantly if we have local data matching current source
                val currentCategories = _categories.value
                val findCat = currentCategories.find { it.categoryId == catId }

                // The pool can be large, so filtering runs on the Default dispatcher.
                val inMemoryStreams = withContext(Dispatchers.Default) {
                    _allChannels.value.filter { channel ->
                        isChannelInCategory(channel, findCat, catId)
                    }
                }

                if (inMemoryStreams.isNotEmpty()) {
                    offlineDisplayList = filterCachedItems(inMemoryStreams, query)
                    // If the pool has the category but nothing matches the query, the previous
                    // state stays on screen until the fresh result arrives.
                    if (offlineDisplayList.isNotEmpty()) {
                        _uiState.value = LiveTvUiState.Success(offlineDisplayList)
                    }
                } else {
                    val cached = repository.getCachedStreams("live", catId)
                    offlineDisplayList = filterCachedItems(cached, query)
                    if (offlineDisplayList.isNotEmpty()) {
                        _uiState.value = LiveTvUiState.Success(offlineDisplayList)
                        // The unfiltered cached list is merged, while only the query matches are
                        // displayed.
                        mergeChannels(cached)
                    } else {
                        _uiState.value = LiveTvUiState.Loading
                    }
                }

                // 2. Fetch fresh from repository/network
                val channels = repository.getStreams(
                    type = "live",
                    categoryId = catId,
                    search = query,
                    onPartialResult = { cached ->
                        // When local cache hits, update UI without showing loader!
                        if (cached.isNotEmpty()) {
                            // Partial results update the screen directly but are not merged; only
                            // the final list goes into the pool.
                            _uiState.value = LiveTvUiState.Success(cached)
                        }
                    }
                )

                if (channels.isNotEmpty()) {
                    mergeChannels(channels)
                }

                // Fresh results win over the offline list, and an empty answer with no offline
                // list ends as Empty.
                _uiState.value = when {
                    channels.isNotEmpty() -> LiveTvUiState.Success(channels)
                    offlineDisplayList.isNotEmpty() -> LiveTvUiState.Success(offlineDisplayList)
                    else -> LiveTvUiState.Empty
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure, any offline list stays on screen; otherwise an error with a retry
                // prompt is shown.
                _uiState.value = if (offlineDisplayList.isNotEmpty()) {
                    LiveTvUiState.Success(offlineDisplayList)
                } else {
                    LiveTvUiState.Error("\u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0642\u0646\u0648\u0627\u062a\u060c \u0627\u0636\u063a\u0637 \u0632\u0631 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629")
                }
            }
        }
    }

    // Helper to filter in background thread
    private suspend fun filterCachedItems(list: List<StreamItem>, query: String): List<StreamItem> {
        // Both the pool path and the cache path go through this, so offline lists apply the search
        // query in the same way on the Default dispatcher.
        return withContext(Dispatchers.Default) {
            CachedItemsFilter(query, list)()
        }
    }

    /**
     * Because force is set, the cache is dropped after the offline display, and the parallel fast
     * path is skipped, so categories are fetched and republished before streams.
     */
    fun retry() {
        // Always force cache invalidation on manual retry
        loadCategoriesAndChannels(force = true)
    }
}
