/*
 * Runs the movie ("vod") library screen. It loads categories and streams through
 * PlaylistRepository, shows cached results first, then replaces them with fresh results, and
 * exposes everything as StateFlows. ensureLoaded starts the full load in loadCategoriesAndMovies.
 * selectCategory and setSearchQuery go through fetchMovies, which falls back to the full load
 * until categories exist. Each content load runs as contentJob, and the previous one is cancelled
 * when a new one starts. A preferences collector flags a reload when the configured source changes
 * after the first load.
 */
package iraq.max.pro.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.repository.PlaylistRepository
import iraq.max.pro.util.SearchHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoviesViewModel(
    internal val repository: PlaylistRepository,
    private val prefs: PreferencesManager
) : ViewModel() {

    /**
     * Starts as Loading. Loads set it to Success, Error or Empty, and partial repository callbacks
     * may set Success several times during one load.
     */
    private val _uiState = MutableStateFlow<MoviesUiState>(MoviesUiState.Loading)
    val uiState: StateFlow<MoviesUiState> = _uiState.asStateFlow()

    private val _categories = MutableStateFlow<List<PlaylistCategory>>(emptyList())
    val categories: StateFlow<List<PlaylistCategory>> = _categories.asStateFlow()

    /**
     * An empty string means no category has been chosen yet. "all" is used as the id for the whole
     * library.
     */
    private val _selectedCategoryId = MutableStateFlow("")
    val selectedCategoryId: StateFlow<String> = _selectedCategoryId.asStateFlow()

    /**
     * A growing union of every non-empty list loaded, deduplicated by id. Unlike uiState it is not
     * replaced when the category changes; it is only cleared when the source changes.
     */
    private val _allMovies = MutableStateFlow<List<StreamItem>>(emptyList())
    val allMovies: StateFlow<List<StreamItem>> = _allMovies.asStateFlow()

    /**
     * Null means the details view is hidden.
     */
    private val _selectedMovieForDetails = MutableStateFlow<StreamItem?>(null)
    val selectedMovieForDetails: StateFlow<StreamItem?> = _selectedMovieForDetails.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Holds the pending debounced search so each keystroke can cancel the previous one.
     */
    private var searchJob: Job? = null
    /**
     * These record whether a load has run and which source mode and codes it used, so that
     * ensureLoaded and the collector can detect a source change.
     */
    internal var hasLoadedOnce = false
    internal var needsSourceReload = false
    internal var loadedSourceMode: String? = null
    internal var loadedSourceCodes: List<String> = emptyList()
    /**
     * The single active category/stream load; replaced and cancelled by each new load.
     */
    private var contentJob: Job? = null

    init {
        viewModelScope.launch {
            combine(prefs.sourceModeFlow, prefs.configuredSourceCodesFlow) { sourceMode, sourceCodes ->
                sourceMode to sourceCodes
            }.collect {
                // Changes before the first load are ignored because ensureLoaded reads the current
                // prefs anyway. Afterwards this only clears the selection and the old source's
                // movies and flags a reload; the next ensureLoaded call does the work.
                if (hasLoadedOnce && (loadedSourceMode != it.first || loadedSourceCodes != it.second)) {
                    _selectedCategoryId.value = ""
                    _allMovies.value = emptyList()
                    needsSourceReload = true
                }
            }
        }
    }

    /**
     * Picks the first category whose lowercased name contains a keyword, then falls back to the
     * first category with a usable id, else null. Example: [all, "Drama", "Action 2024"] gives
     * "Action 2024"; without a keyword match it gives "Drama". The "all" id and blank ids are
     * never chosen.
     */
    private fun findDefaultCategory(categories: List<PlaylistCategory>): PlaylistCategory? {
        if (categories.isEmpty()) return null
        
        // Prefer categories whose names contain one of these keywords
        val keywords = listOf("2026", "2025", "2024", "جديد", "عرب", "action", "اكشن")
        
        return categories.find { cat -> 
            val lowerName = cat.categoryName.lowercase()
            keywords.any { lowerName.contains(it) } && cat.categoryId != "all" && cat.categoryId.isNotBlank()
        } ?: categories.find { it.categoryId != "all" && it.categoryId.isNotBlank() }
    }

    /**
     * Loads on the first call, after the collector flagged a reload, or when the current prefs
     * differ from the last load's. The last check covers a change the collector has not processed
     * yet. The flags are set before loading so a repeated call does not start a second load.
     */
    fun ensureLoaded() {
        val currentSourceMode = prefs.getSourceMode()
        val currentSourceCodes = prefs.getConfiguredSourceCodes()
        val sourceChanged =
            hasLoadedOnce &&
                (
                    loadedSourceMode != currentSourceMode ||
                        loadedSourceCodes != currentSourceCodes
                    )
        if (!hasLoadedOnce || needsSourceReload || sourceChanged) {
            hasLoadedOnce = true
            needsSourceReload = false
            loadCategoriesAndMovies()
        }
    }

    fun loadCategoriesAndMovies(force: Boolean = false) {
        // The source is recorded before the load starts, so a later comparison sees this load's
        // source even if the load is cancelled.
        loadedSourceMode = prefs.getSourceMode()
        loadedSourceCodes = prefs.getConfiguredSourceCodes()
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            var bestEffortStreams: List<StreamItem> = emptyList()
            try {
                // The query is captured once so every step of this load uses the same search.
                // Later typing is handled by setSearchQuery's own fetch.
                val typedQueryAtLaunch = _searchQuery.value

                val cachedCategories = repository.getCachedCategories("vod")
                if (cachedCategories.isNotEmpty()) {
                    _categories.value = cachedCategories
                    if (_selectedCategoryId.value.isBlank()) {
                        findDefaultCategory(cachedCategories)?.let { _selectedCategoryId.value = it.categoryId }
                    }
                }

                // With no selection, or with "all", cached streams are not shown; the screen shows
                // Loading instead.
                val cachedCategoryId = _selectedCategoryId.value
                if (cachedCategoryId.isBlank() || cachedCategoryId == "all") {
                    _uiState.value = MoviesUiState.Loading
                } else {
                    val cachedCategoryStreams =
                        filterCachedItems(
                            repository.getCachedStreams("vod", cachedCategoryId),
                            typedQueryAtLaunch
                        )
                    if (cachedCategoryStreams.isNotEmpty()) {
                        // Kept so that a failed or empty network load can still end in Success
                        // with these cached items.
                        bestEffortStreams = cachedCategoryStreams
                        _uiState.value = MoviesUiState.Success(cachedCategoryStreams)
                    } else {
                        _uiState.value = MoviesUiState.Loading
                    }
                }

                // Invalidation comes after the cached data is displayed, so a retry keeps the
                // stale list visible while refetching.
                if (force) repository.invalidateCache()

                val loadedCategories: List<PlaylistCategory>
                val loadedMovies: List<StreamItem>
                val categoryIdForLoad: String
                val selectedAfterCache = _selectedCategoryId.value

                // Fast path: cached categories exist, the load is not forced and a category is
                // selected. Streams and categories load concurrently as children of contentJob. If
                // the category refresh throws, await rethrows into the catch below.
                if (cachedCategories.isNotEmpty() && !force && selectedAfterCache.isNotBlank()) {
                    categoryIdForLoad = selectedAfterCache
                    // Refresh the categories in parallel while the streams of the selected category load
                    val categoriesRefresh = async { repository.getCategories("vod") }
                    loadedMovies =
                        repository.getStreams("vod", categoryIdForLoad, typedQueryAtLaunch) { partialData ->
                            if (partialData.isNotEmpty()) {
                                _uiState.value = MoviesUiState.Success(partialData)
                            }
                        }
                    loadedCategories = categoriesRefresh.await()
                } else {
                    // Slow path: categories must arrive first because the default selection
                    // depends on them. Without a selection the load uses "all".
                    loadedCategories = repository.getCategories("vod")
                    _categories.value = loadedCategories

                    if (_selectedCategoryId.value.isBlank()) {
                        findDefaultCategory(loadedCategories)?.let { _selectedCategoryId.value = it.categoryId }
                    }

                    categoryIdForLoad =
                        if (_selectedCategoryId.value.isNotBlank()) _selectedCategoryId.value else "all"
                    loadedMovies =
                        repository.getStreams("vod", categoryIdForLoad, typedQueryAtLaunch) { partialData ->
                            if (partialData.isNotEmpty()) {
                                _uiState.value = MoviesUiState.Success(partialData)
                            }
                        }
                }

                // Needed for the fast path, which did not publish the refreshed categories. The
                // default is applied again in case the selection is still blank.
                _categories.value = loadedCategories
                if (_selectedCategoryId.value.isBlank()) {
                    findDefaultCategory(loadedCategories)?.let { _selectedCategoryId.value = it.categoryId }
                }

                // An empty specific category with no search switches the selection to "all" and
                // loads the whole library. With a query, an empty result stays empty instead.
                val finalMovies =
                    if (loadedMovies.isEmpty() &&
                        categoryIdForLoad != "all" &&
                        typedQueryAtLaunch.isBlank()
                    ) {
                        _selectedCategoryId.value = "all"
                        repository.getStreams("vod", "all", typedQueryAtLaunch) { partialData ->
                            if (partialData.isNotEmpty()) {
                                _uiState.value = MoviesUiState.Success(partialData)
                            }
                        }
                    } else {
                        loadedMovies
                    }

                if (finalMovies.isNotEmpty()) {
                    mergeMovies(finalMovies)
                }

                // Priority is fresh results, then the earlier cached results, then Error when no
                // categories arrived at all, else Empty. Example: network returns nothing but 20
                // cached items were shown, so the final state is Success with those 20.
                _uiState.value =
                    when {
                        finalMovies.isNotEmpty() -> MoviesUiState.Success(finalMovies)
                        bestEffortStreams.isNotEmpty() -> MoviesUiState.Success(bestEffortStreams)
                        loadedCategories.isEmpty() ->
                            MoviesUiState.Error("لم تصل أقسام أو أفلام من المصدر. تحقق من الكود والإنترنت ثم أعد المحاولة")
                        else -> MoviesUiState.Empty
                    }
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer one does not overwrite uiState with
                // an Error.
                throw e
            } catch (e: Exception) {
                // Any other failure keeps the cached items if some were shown. Otherwise it shows
                // the load error.
                _uiState.value =
                    if (bestEffortStreams.isNotEmpty()) {
                        MoviesUiState.Success(bestEffortStreams)
                    } else {
                        MoviesUiState.Error("تعذر تحميل مكتبة الأفلام، تأكد من الاتصال وأعد المحاولة")
                    }
            }
        }
    }

    fun selectCategory(categoryId: String) {
        // Reselecting the current category does nothing, so no reload happens.
        if (categoryId == _selectedCategoryId.value) return
        _selectedCategoryId.value = categoryId
        fetchMovies(categoryId, _searchQuery.value)
    }

    fun setSearchQuery(query: String) {
        if (query == _searchQuery.value) return
        _searchQuery.value = query
        searchJob?.cancel()
        // Debounce: the fetch runs 250 ms after the last change, using the category selected at
        // that moment.
        searchJob = viewModelScope.launch {
            delay(250L)
            fetchMovies(_selectedCategoryId.value, query)
        }
    }

    private fun fetchMovies(catId: String, query: String) {
        // Before any category has arrived the full load runs again (it reads the query), so the
        // cancel below cannot leave the categories unloaded.
        if (_categories.value.isEmpty()) return loadCategoriesAndMovies()
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            var bestEffortStreams: List<StreamItem> = emptyList()
            try {
                // Cached streams are filtered locally by the query so they match what the network
                // search will return.
                val cachedStreams = filterCachedItems(repository.getCachedStreams("vod", catId), query)
                if (cachedStreams.isNotEmpty()) {
                    bestEffortStreams = cachedStreams
                    _uiState.value = MoviesUiState.Success(cachedStreams)
                } else {
                    _uiState.value = MoviesUiState.Loading
                }
                // The category and query passed in are used even if the selection changes
                // mid-load; the next change cancels this job anyway.
                val movies =
                    repository.getStreams("vod", catId, query) { partialData ->
                        if (partialData.isNotEmpty()) {
                            _uiState.value = MoviesUiState.Success(partialData)
                        }
                    }
                if (movies.isNotEmpty()) {
                    mergeMovies(movies)
                }
                // Same priority as the full load, but with no Error case for missing categories.
                _uiState.value =
                    when {
                        movies.isNotEmpty() -> MoviesUiState.Success(movies)
                        bestEffortStreams.isNotEmpty() -> MoviesUiState.Success(bestEffortStreams)
                        else -> MoviesUiState.Empty
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value =
                    if (bestEffortStreams.isNotEmpty()) {
                        MoviesUiState.Success(bestEffortStreams)
                    } else {
                        MoviesUiState.Error("حدث خطأ أثناء تحميل الأفلام، يرجى المحاولة ثانية")
                    }
            }
        }
    }

    private fun mergeMovies(newItems: List<StreamItem>) {
        if (newItems.isEmpty()) return
        // Launched in viewModelScope rather than contentJob, so a merge already started still
        // completes when its load is cancelled. It runs on Dispatchers.Default to keep the
        // deduplication off the main thread.
        viewModelScope.launch(Dispatchers.Default) {
            // distinctBy keeps the first occurrence, so items already in the list win over new
            // ones with the same id. update retries on a concurrent merge, so none is lost.
            _allMovies.update { current -> (current + newItems).distinctBy { it.id } }
        }
    }

    private suspend fun filterCachedItems(
        items: List<StreamItem>,
        query: String
    ): List<StreamItem> = withContext(Dispatchers.Default) {
        // A blank query returns the cached list unchanged. Otherwise SearchHelper both filters and
        // reorders it.
        if (query.isBlank()) items else SearchHelper.filterAndSortStreams(query, items)
    }

    /**
     * Shows the movie immediately. Extra info is fetched only when the plot is blank and a rawId
     * exists to query with.
     */
    fun showMovieDetails(movie: StreamItem) {
        _selectedMovieForDetails.value = movie
        if (movie.plot.isBlank() && movie.rawId.isNotBlank()) {
            viewModelScope.launch {
                try {
                    val info = repository.getVodInfo(movie.rawId, movie.sourceCode)
                    // Genre, release date or rating alone do not count. At least one of plot, cast
                    // or director must be present.
                    if (info != null && (info.plot.isNotBlank() || info.cast.isNotBlank() || info.director.isNotBlank())) {
                        val current = _selectedMovieForDetails.value
                        // Applied only if the same movie is still shown, so a late reply for a
                        // dismissed or replaced movie is dropped. Only blank fields are filled;
                        // existing values win.
                        if (current != null && current.id == movie.id) {
                            _selectedMovieForDetails.value = current.copy(
                                plot = if (current.plot.isBlank()) info.plot else current.plot,
                                cast = if (current.cast.isBlank()) info.cast else current.cast,
                                director = if (current.director.isBlank()) info.director else current.director,
                                genre = if (current.genre.isBlank()) info.genre else current.genre,
                                releaseDate = if (current.releaseDate.isBlank()) info.releaseDate else current.releaseDate,
                                rating = if (current.rating.isBlank()) info.rating else current.rating
                            )
                        }
                    }
                } catch (_: Exception) {
                    // ignore errors on info fetch
                }
            }
        }
    }

    fun dismissMovieDetails() {
        _selectedMovieForDetails.value = null
    }

    /**
     * Forces a full reload: the cache is invalidated and categories are fetched fresh, with the
     * cached list staying visible meanwhile.
     */
    fun retry() = loadCategoriesAndMovies(true)
}
