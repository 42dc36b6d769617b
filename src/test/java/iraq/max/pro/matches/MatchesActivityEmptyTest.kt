/*
 * Checks MatchesActivity when no match source answers. The empty layout shows the matches_empty
 * text, and after the sites are started the retry button loads four matches and hides the empty
 * layout.
 */
package iraq.max.pro.matches

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import iraq.max.pro.R
import iraq.max.pro.StandIn
import iraq.max.pro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchesActivityEmptyTest {
    @Test
    fun anEmptyAnswerShowsTheEmptyViewAndRetryLoadsOnceTheSitesAnswer() {
        // The match sites are not up yet, so every source answers nothing.
        val activity = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(R.id.layoutMatchesEmpty)!!
        // The first load runs on its own after setup, so the test waits until the empty layout
        // becomes visible.
        waitFor("empty view") { empty.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.matches_empty), activity.findViewById<TextView>(R.id.tvEmptyMessage)!!.text.toString())

        // The sites start only now, so the first load above saw nothing.
        StandIn.start()
        activity.findViewById<View>(R.id.btnEmptyRetry)!!.performClick()
        val list = activity.findViewById<RecyclerView>(R.id.rvMatchesList)!!
        // Both conditions are needed, because four rows alone do not show that the empty layout
        // was hidden again.
        waitFor("matches after retry") { list.adapter!!.itemCount == 4 && empty.visibility == View.GONE }
    }
}
