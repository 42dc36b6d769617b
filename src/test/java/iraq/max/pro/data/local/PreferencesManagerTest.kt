/*
 * Checks that the device mode and channel view mode set through SettingsViewModel are kept in
 * storage. It reads them back through a second PreferencesManager built on the same application.
 */
package iraq.max.pro.data.local

import androidx.test.core.app.ApplicationProvider
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.ui.viewmodel.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    @Test
    fun deviceModeAndViewModeAreSavedAndReadBack() {
        val app = ApplicationProvider.getApplicationContext<IraqMaxProApplication>()
        val settings = SettingsViewModel(app.repository, app.preferencesManager)
        settings.setDeviceMode("tv")
        settings.setChannelViewMode("wide")
        // This is a new PreferencesManager rather than app.preferencesManager, so the asserts see
        // what was stored and not only what the view model's own instance holds in memory.
        val reread = PreferencesManager(app)
        assertEquals("tv", reread.getDeviceMode())
        assertEquals("wide", reread.getChannelViewMode())
    }
}
