/*
 * Checks that two toggles in a row give different modes, and that an explicitly set mode overrides
 * what isTvOrTablet detects.
 */
package iraq.max.pro.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    @Test
    fun theToggleSwitchesLayoutsAndAForcedModeWinsOverDetection() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertNotEquals(DeviceUtils.toggleDisplayMode(app), DeviceUtils.toggleDisplayMode(app))

        val detected = DeviceUtils.isTvOrTablet(app)
        // Setting the opposite of what was detected means the assertion passes only if the forced
        // mode wins.
        DeviceUtils.setDisplayMode(app, if (detected) DeviceUtils.MODE_PHONE else DeviceUtils.MODE_TV_SATELLITE)
        assertEquals(!detected, DeviceUtils.isSatelliteMode(app))
    }
}
