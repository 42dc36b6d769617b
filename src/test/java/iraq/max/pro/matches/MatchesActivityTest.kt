/*
 * Drives MatchesActivity against match sites started before each test. It lists four matches,
 * filters to the live one and reloads. Clicks on rows then cover each server case: one server
 * plays at once and brings MainActivity forward, two servers open a dialog, and a 503 from the
 * servers API ends in a toast.
 */
package iraq.max.pro.matches

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.MainActivity
import iraq.max.pro.R
import iraq.max.pro.StandIn
import iraq.max.pro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MatchesActivityTest {
    @Before
    fun setUp() = StandIn.start()

    /**
     * RecyclerView creates child rows only during layout, so the list is measured and laid out at
     * 1080 by 4000 px, tall enough for all four rows. Each row becomes "team1|status".
     */
    private fun rows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            row.findViewById<TextView>(R.id.tvTeam1Name)!!.text.toString() + "|" + row.findViewById<TextView>(R.id.tvMatchStatus)!!.text
        }
    }

    @Test
    fun listsTheMatchesFiltersAndPlaysOrOffersTheServers() {
        val activity = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvMatchesList)!!
        waitFor("matches") { list.adapter!!.itemCount == 4 }
        val all = rows(list)
        assertEquals(listOf("Al-Zawraa", "Erbil", "Zakho", "Duhok"), all.map { it.substringBefore('|') })

        activity.findViewById<View>(R.id.chipFilterLive)!!.performClick()
        assertTrue(activity.findViewById<View>(R.id.chipFilterLive)!!.isSelected)
        // With the live chip chosen, only the first match remains.
        assertEquals(listOf("Al-Zawraa"), rows(list).map { it.substringBefore('|') })
        activity.findViewById<View>(R.id.chipFilterAll)!!.performClick()

        activity.findViewById<View>(R.id.btnMatchesRefresh)!!.performClick()
        // It also waits for the loading layout to hide, so the rows it reads next are the reloaded
        // ones.
        waitFor("reloaded") { list.adapter!!.itemCount == 4 && activity.findViewById<View>(R.id.layoutMatchesLoading)!!.visibility == View.GONE }

        // Erbil - Naft has one server: it plays at once and MainActivity comes to the front.
        rows(list)
        list.getChildAt(1).performClick()
        val player = (activity.application as IraqMaxProApplication).playerManager
        waitFor("played") { player.currentTitle.value.contains("Erbil") }
        // The Referer header travels after the "|" in the stream URL the player was given.
        assertEquals("http://127.0.0.1:18765/media/match-9002-1.m3u8|Referer=https://yallshot.com/", player.currentStreamUrl)
        // nextStartedActivity is the intent the activity launched after the click.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Al-Zawraa - Al-Shorta has two: the servers dialog opens with both.
        rows(list)
        list.getChildAt(0).performClick()
        // getLatestDialog can be null until the dialog is built, hence the safe call inside the
        // wait.
        waitFor("servers dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.rvServerList) != null }
        val servers = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvServerList)!!
        assertEquals(2, servers.adapter!!.itemCount)
        ShadowDialog.getLatestDialog().dismiss()

        // Zakho - Al-Minaa: the servers API answers 503; the activity says so in a toast.
        rows(list)
        list.getChildAt(2).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        // The toast text is the HTTP status the servers API answered with.
        assertEquals("HTTP 503", ShadowToast.getTextOfLatestToast())
    }
}
