/*
 * Drives a series screen. It loads categories and the series of one category from a repository,
 * shows cached results first, then fresh results (including partial ones), and keeps a merged list
 * of every series seen, with duplicate ids removed. The UI reads StateFlows: ensureLoaded starts
 * the full load, while selectCategory and setSearchQuery start narrower fetches that cancel any
 * running content load through the shared contentJob. After the first load, a collector on the
 * source preferences marks a reload as needed, and ensureLoaded performs it on its next call.
 * selectSeries loads one series' detail under its own job, apart from the content loads.
 */
package iraq.max.pro.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.repository.PlaylistRepository
import iraq.max.pro.util.SearchHelper

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.combine

class SeriesViewModel(
    private val repository: PlaylistRepository,
    private val prefs: PreferencesManager
) : ViewModel() {
    /**
     * Stays Loading until a load publishes cached or fetched items, then moves to Success, Empty
     * or Error.
     */
    private val _uiState = MutableStateFlow<SeriesUiState>(SeriesUiState.Loading)
    val uiState: StateFlow<SeriesUiState> = _uiState.asStateFlow()

    private val _categories = MutableStateFlow<List<PlaylistCategory>>(emptyList())
    val categories: StateFlow<List<PlaylistCategory>> = _categories.asStateFlow()

    /**
     * An empty string means no category is chosen yet, and "all" is the id used for the whole
     * library. Loads pick a default category while this is blank.
     */
    private val _selectedCategoryId = MutableStateFlow("")
    val selectedCategoryId: StateFlow<String> = _selectedCategoryId.asStateFlow()

    /**
     * Grows across loads because each non-empty result is merged in by id. It is cleared only when
     * the source selection changes.
     */
    private val _allSeries = MutableStateFlow<List<StreamItem>>(emptyList())
    val allSeries: StateFlow<List<StreamItem>> = _allSeries.asStateFlow()

    private val _selectedSeries = MutableStateFlow<StreamItem?>(null)
    val selectedSeries: StateFlow<StreamItem?> = _selectedSeries.asStateFlow()

    private val _seriesDetail = MutableStateFlow<SeriesDetail?>(null)
    val seriesDetail: StateFlow<SeriesDetail?> = _seriesDetail.asStateFlow()

    private val _isLoadingDetail = MutableStateFlow(false)
    val isLoadingDetail: StateFlow<Boolean> = _isLoadingDetail.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Each job field holds the last coroutine of its kind so the next request of that kind can
     * cancel it. contentJob is shared by the full load and the category and search fetches.
     */
    private var searchJob: Job? = null
    private var detailJob: Job? = null
    private var contentJob: Job? = null
    /**
     * Set by the first ensureLoaded; until then source preference changes are ignored.
     */
    private var hasLoadedOnce: Boolean = false
    private var needsSourceReload: Boolean = false
    /**
     * The source mode and codes the last full load used, compared with the current preferences to
     * detect a switch.
     */
    private var loadedSourceMode: String? = null
    private var loadedSourceCodes: List<String> = emptyList()

    init {
        viewModelScope.launch {
            // Combining both flows re-checks the pair when either emits. A change clears the
            // selection and the merged list but loads nothing; needsSourceReload makes the next
            // ensureLoaded do the full load.
            combine(
                prefs.sourceModeFlow,
                prefs.configuredSourceCodesFlow
            ) { mode, codes -> mode to codes }
                .collect { (mode, codes) ->
                    if (!hasLoadedOnce) return@collect
                    val selectionChanged = loadedSourceMode != mode || loadedSourceCodes != codes
                    if (selectionChanged) {
                        _selectedCategoryId.value = ""
                        // The old source's series leave the merged list too.
                        _allSeries.value = emptyList()
                        needsSourceReload = true
                    }
                }
        }
    }
    /**
     * Returns the first category, excluding "all" and blank ids, whose lowercased name contains
     * any listed substring, else the first category with a usable id, else null. Example: for
     * categories X and Y with valid ids, where only Y's name matches, the result is Y.
     */
    private fun findDefaultCategory(categories: List<PlaylistCategory>): PlaylistCategory? {
        if (categories.isEmpty()) return null
        return categories.firstOrNull {
            val name = it.categoryName.lowercase()
            (name.contains("رمضان") || name.contains("عرب") || name.contains("2026") || name.contains("2025") || name.contains("2024") || name.contains("جديد")) && it.categoryId != "all" && it.categoryId.isNotBlank()
        } ?: categories.firstOrNull { it.categoryId != "all" && it.categoryId.isNotBlank() }
    }

    /**
     * Loads on the first call, when the collector flagged a reload, or when the current
     * preferences differ from those the last load recorded. Otherwise repeated calls do nothing.
     */
    fun ensureLoaded() {
        val currentMode = prefs.getSourceMode()
        val currentCodes = prefs.getConfiguredSourceCodes()
        val sourceChanged = hasLoadedOnce &&
            (loadedSourceMode != currentMode || loadedSourceCodes != currentCodes)

        if (!hasLoadedOnce || needsSourceReload || sourceChanged) {
            hasLoadedOnce = true
            needsSourceReload = false
            loadCategoriesAndSeries()
        }
    }

    /**
     * Records the source selection and cancels any running content job. It then shows cached
     * categories and streams before fetching fresh ones. With force, categories are fetched before
     * streams instead of alongside them.
     */
    fun loadCategoriesAndSeries(force: Boolean = false) {
        loadedSourceMode = prefs.getSourceMode()
        loadedSourceCodes = prefs.getConfiguredSourceCodes()
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            // Declared outside try so the catch can fall back to the cached items already shown.
            var currentItems = emptyList<StreamItem>()
            try {
                val query = _searchQuery.value
                val cachedCategories = repository.getCachedCategories("series")
                if (cachedCategories.isNotEmpty()) {
                    _categories.value = cachedCategories
                    // A default is chosen only when nothing is selected, so an earlier user choice
                    // survives a reload.
                    if (_selectedCategoryId.value.isBlank()) {
                        val defaultCat = findDefaultCategory(cachedCategories)
                        if (defaultCat != null) {
                            _selectedCategoryId.value = defaultCat.categoryId
                        }
                    }
                }

                val initialCategoryId = _selectedCategoryId.value
                // For a blank or "all" selection no cached per-category list is read here, so the
                // screen shows Loading.
                if (initialCategoryId.isBlank() || initialCategoryId == "all") {
                    _uiState.value = SeriesUiState.Loading
                } else {
                    val cachedStreams = repository.getCachedStreams("series", initialCategoryId)
                    currentItems = filterCachedItems(cachedStreams, query)
                    _uiState.value = if (currentItems.isNotEmpty()) SeriesUiState.Success(currentItems) else SeriesUiState.Loading
                }

                // Invalidated only after the cached reads above, so the cached view stays on
                // screen while fresh data loads.
                if (force) {
                    repository.invalidateCache()
                }

                var categoryId = _selectedCategoryId.value
                val fetchedCategories: List<PlaylistCategory>
                val allSeriesItems: List<StreamItem>
                // Fast path: cached categories exist, force is off and a category is known, so the
                // categories fetch runs alongside the streams fetch. Otherwise categories come
                // first because the default category depends on them, and a still-blank selection
                // loads "all".
                if (cachedCategories.isNotEmpty() && !force && categoryId.isNotBlank()) {
                    // Refresh the categories while the selected category's series load
                    val deferredCategories = async { repository.getCategories("series") }
                    allSeriesItems = repository.getStreams("series", categoryId, query) { partial ->
                        if (partial.isNotEmpty()) _uiState.value = SeriesUiState.Success(partial)
                    }
                    fetchedCategories = deferredCategories.await()
                } else {
                    fetchedCategories = repository.getCategories("series")
                    _categories.value = fetchedCategories

                    if (_selectedCategoryId.value.isBlank()) {
                        val defaultCat = findDefaultCategory(fetchedCategories)
                        if (defaultCat != null) _selectedCategoryId.value = defaultCat.categoryId
                    }

                    categoryId = _selectedCategoryId.value.ifBlank { "all" }
                    allSeriesItems = repository.getStreams("series", categoryId, query) { partial ->
                        if (partial.isNotEmpty()) _uiState.value = SeriesUiState.Success(partial)
                    }
                }

                // Both paths end with the fetched categories published and a default chosen if
                // none is set yet.
                _categories.value = fetchedCategories
                if (_selectedCategoryId.value.isBlank()) {
                    val defaultCat = findDefaultCategory(fetchedCategories)
                    if (defaultCat != null) {
                        _selectedCategoryId.value = defaultCat.categoryId
                    }
                }

                // Fall back to all series when the chosen category is empty and no search is active
                val loadedSeries = if (allSeriesItems.isEmpty() && categoryId != "all" && query.isBlank()) {
                    // Example: if category "12" returns no series and the query is empty, the
                    // selection becomes "all" and the whole library loads. With a query, the empty
                    // result is kept.
                    _selectedCategoryId.value = "all"
                    repository.getStreams("series", "all", query) { partial ->
                        if (partial.isNotEmpty()) _uiState.value = SeriesUiState.Success(partial)
                    }
                } else {
                    allSeriesItems
                }
                if (loadedSeries.isNotEmpty()) mergeSeries(loadedSeries)

                // Priority order: fresh results, then the cached items already shown, then an
                // error when the source returned no categories, else Empty.
                _uiState.value = when {
                    loadedSeries.isNotEmpty() -> SeriesUiState.Success(loadedSeries)
                    currentItems.isNotEmpty() -> SeriesUiState.Success(currentItems)
                    fetchedCategories.isEmpty() -> SeriesUiState.Error("لم تصل أقسام أو مسلسلات من المصدر. تحقق من الكود والإنترنت ثم أعد المحاولة")
                    else -> SeriesUiState.Empty
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so a superseded job stops instead of writing
                // an error state.
                throw e
            } catch (e: Exception) {
                _uiState.value = if (currentItems.isNotEmpty()) SeriesUiState.Success(currentItems) else SeriesUiState.Error("تعذر تحميل مكتبة المسلسلات، تأكد من الاتصال وأعد المحاولة")
            }
        }
    }

    /**
     * Re-selecting the current category does nothing; otherwise the current query is kept.
     */
    fun selectCategory(categoryId: String) {
        if (categoryId == _selectedCategoryId.value) return
        _selectedCategoryId.value = categoryId
        fetchSeries(categoryId, _searchQuery.value)
    }

    fun setSearchQuery(query: String) {
        if (query == _searchQuery.value) return
        _searchQuery.value = query
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Each new query cancels the pending one, so only a query left unchanged for 250 ms is
            // fetched. The selected category is read when the delay ends.
            delay(250) // Debounce search
            fetchSeries(_selectedCategoryId.value, query)
        }
    }

    /**
     * Shows the category's cached streams, filtered by the query, then replaces them with fetched
     * results. Through contentJob it cancels any full load or earlier fetch.
     */
    private fun fetchSeries(catId: String, query: String) {
        // Before any category has arrived the full load runs again (it reads the query), so the
        // cancel below cannot leave the categories unloaded.
        if (_categories.value.isEmpty()) return loadCategoriesAndSeries()
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            var currentItems = emptyList<StreamItem>()
            try {
                val cachedStreams = repository.getCachedStreams("series", catId)
                currentItems = filterCachedItems(cachedStreams, query)
                _uiState.value = if (currentItems.isNotEmpty()) SeriesUiState.Success(currentItems) else SeriesUiState.Loading

                val loaded = repository.getStreams("series", catId, query) { partial ->
                    if (partial.isNotEmpty()) _uiState.value = SeriesUiState.Success(partial)
                }

                if (loaded.isNotEmpty()) {
                    mergeSeries(loaded)
                }

                // Unlike the full load, an empty fetch with no cached items ends as Empty, never
                // Error.
                _uiState.value = when {
                    loaded.isNotEmpty() -> SeriesUiState.Success(loaded)
                    currentItems.isNotEmpty() -> SeriesUiState.Success(currentItems)
                    else -> SeriesUiState.Empty
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = if (currentItems.isNotEmpty()) SeriesUiState.Success(currentItems) else SeriesUiState.Error("حدث خطأ أثناء تحميل المسلسلات، يرجى المحاولة ثانية")
            }
        }
    }

    /**
     * Runs on a background dispatcher and is not tied to contentJob, so a later cancel does not
     * stop a merge already launched.
     */
    private fun mergeSeries(newItems: List<StreamItem>) {
        if (newItems.isEmpty()) return
        viewModelScope.launch(Dispatchers.Default) {
            // distinctBy keeps the first occurrence, so existing entries win. With an existing id
            // 5 and a new id 5, the existing one stays. update retries on a concurrent merge.
            _allSeries.update { current -> (current + newItems).distinctBy { it.id } }
        }
    }
    /**
     * A blank query returns the cached list unchanged; otherwise SearchHelper filters and orders
     * it off the main thread.
     */
    private suspend fun filterCachedItems(items: List<StreamItem>, query: String): List<StreamItem> = withContext(Dispatchers.Default) {
        if (query.isBlank()) items else SearchHelper.filterAndSortStreams(query, items)
    }

    /**
     * Clears the previous detail and cancels any earlier detail job before the request, so a slow
     * older response cannot overwrite the new series.
     */
    fun selectSeries(series: StreamItem) {
        _selectedSeries.value = series
        _isLoadingDetail.value = true
        _seriesDetail.value = null
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            try {
                val detail = repository.getSeriesDetail(series.rawId, series.sourceCode)
                if (detail != null) {
                    // Falls back to the list item's plot when the detail has none. Example: an
                    // empty detail plot and an item plot of "A story" give a copy with "A story".
                    // When both are blank, the detail is kept unchanged.
                    val effectivePlot = detail.info.plot.ifBlank { series.plot }
                    _seriesDetail.value = if (detail.info.plot.isBlank() && effectivePlot.isNotBlank()) {
                        detail.copy(info = detail.info.copy(plot = effectivePlot))
                    } else {
                        detail
                    }
                } else {
                    _seriesDetail.value = null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // These id checks stop a failure or finish for a series the user has since
                // replaced from clearing the newer series' state.
                if (_selectedSeries.value?.id == series.id) {
                    _seriesDetail.value = null
                }
            } finally {
                if (_selectedSeries.value?.id == series.id) {
                    _isLoadingDetail.value = false
                }
            }
        }
    }

    /**
     * Cancelling first stops the running request from setting a detail after it is cleared here.
     */
    fun dismissSeriesDetails() {
        detailJob?.cancel()
        _selectedSeries.value = null
        _seriesDetail.value = null
        _isLoadingDetail.value = false
    }

    /**
     * Forces fresh data by invalidating the repository cache while keeping the current category
     * and query.
     */
    fun retry() {
        loadCategoriesAndSeries(force = true)
    }
}
