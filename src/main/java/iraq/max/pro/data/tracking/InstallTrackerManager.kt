/*
 * Records in a private preferences file when the app was first installed and when its version code
 * last changed. All the work happens once, in the constructor of the single shared instance, so
 * the first getInstance call does the bookkeeping.
 */
package iraq.max.pro.data.tracking

import android.content.Context
import android.os.Build

/**
 * Install/update tracker: records the first install time and the last app version seen,
 * in its own preferences.
 */
class InstallTrackerManager private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("iraq_max_pro_install_tracker", Context.MODE_PRIVATE)

    init {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        val editor = prefs.edit()
        if (!prefs.contains("first_install_time")) editor.putLong("first_install_time", System.currentTimeMillis())
        // The -1 default makes the very first run also store last_version_code and
        // last_update_time.
        if (prefs.getLong("last_version_code", -1L) != version) {
            editor.putLong("last_version_code", version).putLong("last_update_time", System.currentTimeMillis())
        }
        // apply writes in the background, so the values may land on disk after the constructor
        // returns.
        editor.apply()
    }

    companion object {
        @Volatile
        private var INSTANCE: InstallTrackerManager? = null

        fun getInstance(context: Context): InstallTrackerManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: InstallTrackerManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}
