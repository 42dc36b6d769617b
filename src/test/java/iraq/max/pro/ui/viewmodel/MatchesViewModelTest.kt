package iraq.max.pro.ui.viewmodel

import iraq.max.pro.StandIn
import iraq.max.pro.data.model.MatchesUiState
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchesViewModelTest {
    @Before
    fun setUp() = StandIn.start()

    private fun names(vm: MatchesViewModel) =
        (vm.matchesUiState.value as? MatchesUiState.Success)?.matches.orEmpty().map { "${it.team1Name}-${it.team2Name}" }

    private fun match(vm: MatchesViewModel, team: String): YallaMatch =
        (vm.matchesUiState.value as MatchesUiState.Success).matches.first { it.team1Name == team }

    @Test
    fun matchesOfADayFiltersAndTheFirstServerPlaysWithTheOthersAsBackups() {
        val vm = MatchesViewModel()
        waitFor("today") { names(vm).toSet() == setOf("Al-Zawraa-Al-Shorta", "Erbil-Naft", "Duhok-Karbala", "Zakho-Al-Minaa") }
        assertEquals("2 - 2", match(vm, "Duhok").score)

        vm.setFilter("live")
        waitFor("live only") { names(vm) == listOf("Al-Zawraa-Al-Shorta") }
        vm.setFilter("finished")
        waitFor("finished only") { names(vm) == listOf("Duhok-Karbala") }
        vm.setFilter("all")

        var played: Triple<String, String, List<String>>? = null
        vm.onMatchClicked(match(vm, "Al-Zawraa"), true) { title, url, backups -> played = Triple(title, url, backups) }
        waitFor("play") { played != null }
        assertEquals("http://127.0.0.1:18765/media/match-9001-1.m3u8|Referer=https://yallshot.com/", played!!.second)
        assertEquals(listOf("http://127.0.0.1:18765/media/match-9001-2.m3u8|Referer=https://yallshot.com/"), played!!.third)

        vm.setDateType("yesterday")
        waitFor("yesterday") { names(vm) == listOf("Al-Quwa-Al-Talaba") }
    }

    @Test
    fun aFailingServersApiFallsBackToThePlayerPageAndNoServerAnywhereShowsTheMessage() {
        val vm = MatchesViewModel()
        waitFor("today") { names(vm).isNotEmpty() }
        // Zakho - Al-Minaa: the servers API answers 503, so the servers come from its channel's player page, tabs and frames.
        var played: Pair<String, List<String>>? = null
        vm.onMatchClicked(match(vm, "Zakho"), true) { _, url, backups -> played = url to backups }
        waitFor("fallback played") { played != null }
        assertEquals("http://127.0.0.1:18765/media/match-9004-1.m3u8" to listOf("http://127.0.0.1:18765/media/match-9004-2.m3u8"), played)

        vm.onMatchClicked(match(vm, "Duhok"), true) { _, _, _ -> }
        waitFor("message") { vm.serverErrorMessage.value != null }
        assertEquals("لم يتم العثور على سيرفرات بث متاحة لهذه المباراة حالياً", vm.serverErrorMessage.value)
    }
}
