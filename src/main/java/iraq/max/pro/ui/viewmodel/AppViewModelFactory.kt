/*
 * Builds the screen view models from one shared PlaylistRepository and PreferencesManager, so
 * every view model made through create gets the same two instances, except FavoritesViewModel,
 * which takes only the preferences.
 */
package iraq.max.pro.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.repository.PlaylistRepository

class AppViewModelFactory(
    private val repository: PlaylistRepository,
    private val prefs: PreferencesManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The checks run top to bottom and the first class assignable from modelClass wins. A
        // class matching none of the five throws IllegalArgumentException.
        return when {
            modelClass.isAssignableFrom(LiveTvViewModel::class.java) -> LiveTvViewModel(repository, prefs) as T
            modelClass.isAssignableFrom(MoviesViewModel::class.java) -> MoviesViewModel(repository, prefs) as T
            modelClass.isAssignableFrom(SeriesViewModel::class.java) -> SeriesViewModel(repository, prefs) as T
            modelClass.isAssignableFrom(FavoritesViewModel::class.java) -> FavoritesViewModel(prefs) as T
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(repository, prefs) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
