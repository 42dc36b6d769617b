/*
 * Checks FavoritesViewModel over the application's PreferencesManager. Two channels added with
 * toggleFav and a movie added with toggleFavorite all show, and the vod filter leaves the movie.
 * Removing an id updates the list, and a new PreferencesManager reads the same ids back from
 * storage.
 */
package iraq.max.pro.ui.viewmodel

import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.FavoriteItem
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.ui.screens.toggleFav
import iraq.max.pro.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<IraqMaxProApplication>()

    /**
     * Builds a live StreamItem whose id and rawId are both the given id, with a stream URL on the
     * local server.
     */
    private fun channel(id: String, name: String) =
        StreamItem(id = id, rawId = id, name = name, categoryId = "1", streamType = "live", streamUrl = "http://127.0.0.1:18765/live/demo/demo/$id")

    @Test
    fun favouritesFilterRemoveAndSurviveANewPreferencesManager() {
        val prefs = app.preferencesManager
        toggleFav(channel("101", "Sport One HD"), prefs)
        toggleFav(channel("102", "Sport Two"), prefs)
        prefs.toggleFavorite(FavoriteItem(id = "1_501", type = "vod", name = "Desert Road"))

        val vm = FavoritesViewModel(prefs)
        var shown = emptyList<FavoriteItem>()
        // filteredFavorites is collected on Dispatchers.Main into shown, which the waits below
        // poll.
        CoroutineScope(Dispatchers.Main).launch { vm.filteredFavorites.collect { shown = it } }
        waitFor("all three") { shown.map { it.name }.toSet() == setOf("Sport One HD", "Sport Two", "Desert Road") }
        vm.setFilter("vod")
        waitFor("the movie only") { shown.map { it.name } == listOf("Desert Road") }

        // Setting the filter back to all first lets the removal be seen on the full list.
        vm.setFilter("all")
        vm.removeFavorite("102")
        waitFor("removed") { shown.map { it.name }.toSet() == setOf("Sport One HD", "Desert Road") }
        // A new instance is used, so the removal must have reached storage.
        assertEquals(setOf("101", "1_501"), PreferencesManager(app).favoritesFlow.value.map { it.id }.toSet())
    }
}
