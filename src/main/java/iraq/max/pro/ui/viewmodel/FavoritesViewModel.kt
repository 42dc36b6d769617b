/*
 * Shows the stored favorites from PreferencesManager, narrowed by a type filter that the screen
 * sets. Remove and clear requests go straight to the preferences, and favoritesFlow then feeds the
 * updated list back.
 */
package iraq.max.pro.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.FavoriteItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FavoritesViewModel(private val prefs: PreferencesManager) : ViewModel() {
    val favorites: StateFlow<List<FavoriteItem>> = prefs.favoritesFlow

    private val _selectedFilter = MutableStateFlow("all") // all | live | vod | series
    val selectedFilter: StateFlow<String> = _selectedFilter.asStateFlow()

    /**
     * The list is recomputed when either the favorites or the filter changes, and any filter other
     * than live, vod or series shows every item. It starts empty and stops sharing 5 seconds after
     * the last collector leaves.
     */
    val filteredFavorites: StateFlow<List<FavoriteItem>> = combine(
        favorites, _selectedFilter
    ) { favs, filter ->
        when (filter) {
            "live" -> favs.filter { it.type == "live" }
            "vod" -> favs.filter { it.type == "vod" }
            "series" -> favs.filter { it.type == "series" }
            else -> favs
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setFilter(filter: String) { _selectedFilter.value = filter }

    fun removeFavorite(id: String) { prefs.removeFavorite(id) }

    fun clearAll() { prefs.clearAllFavorites() }
}
