/*
 * Provides one test used as a manual launcher, not as a check of behaviour. It steers the Compose
 * UI or the package manager to the requested screen and dumps what is visible, so screens can be
 * looked at without a device.
 */
package iraq.max.pro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import iraq.max.pro.matches.MatchesActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs the real IraqMaxProApplication and MainActivity under
 * Robolectric with the stand-ins running, waits past the splash and the update check, opens the
 * route named by -Droute=, prints the texts on the screen and saves target/screen-ROUTE.png.
 * With -Dactivity=matches it starts MatchesActivity from its launcher entry instead, prints each
 * row and saves target/screen-matches-activity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    init { StandIn.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Maps each -Droute value to the bottom-bar label that opens it. A route missing from the map
     * is never clicked, but it still names the screenshot file, so the live screen is saved under
     * that name.
     */
    private val tabs = mapOf("live" to "مباشر", "matches" to "المباريات", "movies" to "أفلام", "series" to "مسلسلات", "settings" to "الإعدادات")

    @Test
    fun start() {
        if (System.getProperty("activity") == "matches") return matchesActivity()
        val route = System.getProperty("route", "live")
        // Seeing the live tab's label means the splash and startup are over and the bottom bar is
        // shown.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(tabs.getValue("live")).fetchSemanticsNodes().isNotEmpty() }
        tabs[route]?.takeIf { route != "live" }?.let { compose.onAllNodesWithText(it).onFirst().performClick() }
        // The fixed sleep and waitForIdle give loads started on the new screen time to settle
        // before anything is read.
        Thread.sleep(3_000)
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            println("---- window")
            texts(root).forEach { println(it) }
        }
        val png = File("target/screen-$route.png")
        // Drawing the decor view has to run on the UI thread. The bitmap is sized from the view's
        // current width and height, so a view of zero size would make createBitmap throw.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${png.absolutePath}")
    }

    private fun matchesActivity() {
        val pm = compose.activity.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(compose.activity.packageName)
        // single() fails the run unless exactly one launcher activity in the package is
        // MatchesActivity, so this also checks that the manifest gives it its own launcher entry.
        val entry = pm.queryIntentActivities(main, 0).map { it.activityInfo }.single { it.name == MatchesActivity::class.java.name }
        println("launcher entry: ${entry.loadLabel(pm)}")
        val activity = Robolectric.buildActivity(MatchesActivity::class.java, main.setClassName(entry.packageName, entry.name)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvMatchesList)!!
        // The screen counts as ready once the adapter has rows and the loading layout is gone.
        // waitFor spins the main looper so that the background load can post its result.
        waitFor("matches") { list.adapter!!.itemCount > 0 && activity.findViewById<View>(R.id.layoutMatchesLoading)!!.visibility == View.GONE }
        val view = activity.window.decorView
        // Measuring and laying out at exactly 720×1280 gives the rows and the bitmap a fixed size,
        // whatever size the built activity had.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, 1280)
        for (i in 0 until list.childCount) println(listOf(R.id.tvTeam1Name, R.id.tvTeam2Name, R.id.tvMatchStatus, R.id.tvMatchChannel, R.id.tvMatchCommentator)
            .joinToString(" | ") { list.getChildAt(i).findViewById<TextView>(it)!!.text })
        val png = File("target/screen-matches-activity.png")
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
