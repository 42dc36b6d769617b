/*
 * Drives MatchesViewModel under Robolectric and checks its observable state. It covers a day's
 * match list and its live and finished filters, which server URL plays first and which follow as
 * backups, the fallback when a servers API fails, and the no-servers message. It also checks that
 * only the latest match tap, dismissal or date choice takes effect. Each step calls the view
 * model, then hands waitFor a named condition on its state before asserting.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.StandIn
import iraq.max.pro.data.model.MatchesUiState
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MatchesViewModelTest {
    @Before
    fun setUp() = StandIn.start()

    /**
     * Gives one "team1-team2" string per match, or an empty list whenever the state is not
     * Success, so a condition built on it simply stays false while loading.
     */
    private fun names(vm: MatchesViewModel) =
        (vm.matchesUiState.value as? MatchesUiState.Success)?.matches.orEmpty().map { "${it.team1Name}-${it.team2Name}" }

    /**
     * The hard cast and first throw unless the state is Success and holds a match with that first
     * team, so call this only after a waitFor has seen the list.
     */
    private fun match(vm: MatchesViewModel, team: String): YallaMatch =
        (vm.matchesUiState.value as MatchesUiState.Success).matches.first { it.team1Name == team }

    @Test
    fun matchesOfADayFiltersAndTheFirstServerPlaysWithTheOthersAsBackups() {
        val vm = MatchesViewModel()
        // Compared as a set, so the order of today's list plays no part here.
        waitFor("today") { names(vm).toSet() == setOf("Al-Zawraa-Al-Shorta", "Erbil-Naft", "Duhok-Karbala", "Zakho-Al-Minaa") }
        assertEquals("2 - 2", match(vm, "Duhok").score)

        vm.setFilter("live")
        waitFor("live only") { names(vm) == listOf("Al-Zawraa-Al-Shorta") }
        vm.setFilter("finished")
        waitFor("finished only") { names(vm) == listOf("Duhok-Karbala") }
        // Puts the whole day back, because the lookups below need the live match that the finished
        // filter hid.
        vm.setFilter("all")

        var played: Triple<String, String, List<String>>? = null
        // Passing true with a callback asks for playback; the callback's title, URL and backup
        // URLs are kept in played for the checks below.
        vm.onMatchClicked(match(vm, "Al-Zawraa"), true) { title, url, backups -> played = Triple(title, url, backups) }
        waitFor("play") { played != null }
        // The first server plays, with its Referer header carried after a pipe in the URL.
        assertEquals("http://127.0.0.1:18765/media/match-9001-1.m3u8|Referer=https://yallshot.com/", played!!.second)
        // The second server is the only backup.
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
        // The fallback path yields the same shape as the API: server 1 plays and server 2 is the
        // backup.
        assertEquals("http://127.0.0.1:18765/media/match-9004-1.m3u8" to listOf("http://127.0.0.1:18765/media/match-9004-2.m3u8"), played)

        // This match has servers on neither path, so the callback is never run and only
        // serverErrorMessage changes.
        vm.onMatchClicked(match(vm, "Duhok"), true) { _, _, _ -> }
        waitFor("message") { vm.serverErrorMessage.value != null }
        assertEquals("لم يتم العثور على سيرفرات بث متاحة لهذه المباراة حالياً", vm.serverErrorMessage.value)
    }

    @Test
    fun theLatestMatchDateOrDismissWinsOverWorkStillRunning() {
        val vm = MatchesViewModel()
        waitFor("today") { names(vm).isNotEmpty() }
        // Forty rounds of 50 ms advance the main looper by about 2 seconds of virtual time and
        // also pass about 2 real seconds, so late background results get a chance to land before
        // the checks.
        fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }

        // Zakho's servers take the longer way (its API is down); those of Al-Zawraa, tapped next, stay.
        vm.onMatchClicked(match(vm, "Zakho"))
        vm.onMatchClicked(match(vm, "Al-Zawraa"))
        waitFor("servers") { !vm.isResolvingServers.value }
        settle()
        // Even after settling, every server must belong to match 9001, the later tap, and none to
        // the slower first one.
        assertTrue(vm.availableServers.value.toString(), vm.availableServers.value.isNotEmpty() && vm.availableServers.value.all { "match-9001" in it.streamUrl.orEmpty() })

        var played = false
        vm.onMatchClicked(match(vm, "Al-Zawraa"), true) { _, _, _ -> played = true }
        vm.dismissServerDialog()
        settle()
        // Dismissing right after the tap must stop the play callback and clear the server list.
        assertEquals(false, played)
        assertEquals(emptyList<Any>(), vm.availableServers.value)

        // A filter picked while another date loads waits for that date's list.
        vm.setDateType("yesterday")
        vm.setFilter("finished")
        // The filter is kept while the new date loads, and the state stays Loading.
        assertEquals(MatchesUiState.Loading, vm.matchesUiState.value)
        waitFor("yesterday's") { (vm.matchesUiState.value as? MatchesUiState.Success)?.dateType == "yesterday" }
        // The filter picked during loading is carried into the new day's Success state.
        assertEquals("finished", (vm.matchesUiState.value as MatchesUiState.Success).filter)
    }
}
