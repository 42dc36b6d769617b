/*
 * Hosts the Compose UI and drives the player and preferences managers taken from the application
 * object. Screen orientation follows a combined stream of device mode and full-screen state. Back
 * presses stop any active playback first, and otherwise ask for a second press within two seconds
 * before finishing. At startup the splash timer and a time-limited update check run in parallel,
 * and content appears only after both are done. Remote and media keys control playback while full
 * screen, and the lifecycle callbacks pause, resume, stop or release the shared player.
 */
package iraq.max.pro

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import iraq.max.pro.ui.navigation.MainScreen
import iraq.max.pro.ui.screens.SplashScreen
import iraq.max.pro.ui.screens.UpdateScreen
import iraq.max.pro.ui.theme.IraqMaxProTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

class MainActivity : ComponentActivity() {
    
    /**
     * Set in onPause only when full-screen playback was actively running, and cleared in onResume,
     * so playback resumes only after a pause that this activity caused.
     */
    private var resumePlaybackOnForeground: Boolean = false

    /**
     * Holds the time in ms of the last back press that showed the toast. Starting at 0 means the
     * first press always shows the toast, because the current time minus 0 is far above 2000.
     */
    private var lastBackPressTime: Long = 0L
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 1. منع نوم الجهاز أو إطفاء الشاشة تلقائياً أثناء تنفيذ التطبيق لضمان عدم قطع المشاهدة
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // This hard cast throws if the application is of another class, while the later callbacks
        // use a safe cast and skip the player instead.
        val app = application as IraqMaxProApplication
        val preferencesManager = app.preferencesManager
        val playerManager = app.playerManager

        // 2. مراقبة وضع الجهاز (جوال/تلفاز) لاختيار اتجاه الشاشة المناسب
        lifecycleScope.launch {
            // combine emits whenever either flow emits, once both have produced a value. The
            // collector runs in lifecycleScope, so it is cancelled with the activity.
            combine(
                preferencesManager.deviceModeFlow,
                playerManager.isFullScreen
            ) { deviceMode, isFullScreen ->
                deviceMode to isFullScreen
            }.collect { (deviceMode, isFullScreen) ->
                try {
                    // تحديد الاتجاه الآمن والفعلي للشاشة بناءً على نوع الجهاز وحالة الفل سكرين
                    val targetOrientation = when {
                        // TV mode takes priority and ignores case, so a mode of "Tv" gives
                        // landscape even when not full screen.
                        deviceMode.equals("tv", ignoreCase = true) -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        isFullScreen -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    // Skips the assignment when the orientation already matches, so repeated
                    // emissions with the same pair do not request it again.
                    if (requestedOrientation != targetOrientation) {
                        requestedOrientation = targetOrientation
                    }
                } catch (e: Exception) {
                    // Errors are logged and swallowed so one failed request does not end the
                    // collector.
                    android.util.Log.w("MainActivity", "Failed setting orientation: ${e.message}")
                }
            }
        }

        // معالج الرجوع: يوقف الفيديو ويخرج من ملء الشاشة، وإلا يطلب ضغطة ثانية للخروج
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val status = playerManager.playbackStatus.value
                // Any non-IDLE status counts here, so a paused or failed video is also stopped by
                // the first press instead of the app exiting.
                val isPlaying = playerManager.isFullScreen.value || status != iraq.max.pro.player.PlaybackStatus.IDLE
                
                if (isPlaying) {
                    playerManager.stop()
                    playerManager.setFullScreen(false)
                    // The mode must equal "tv" exactly here. Any other value forces portrait at
                    // once.
                    if (preferencesManager.getDeviceMode() != "tv") {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    return
                }
                
                // إذا لم يكن هناك فيديو قيد التشغيل، ينفذ حماية الخروج من التطبيق كالمعتاد
                val currentTime = System.currentTimeMillis()
                // For example, a first press at t=10000 stores 10000. A second press at 11500
                // gives 1500, which is under 2000, so the activity finishes. A press at 12500
                // gives 2500, which shows the toast again and resets the timestamp.
                if (currentTime - lastBackPressTime < 2000L) {
                    finish()
                } else {
                    lastBackPressTime = currentTime
                    android.widget.Toast.makeText(this@MainActivity, "اضغط مرة أخرى للخروج من التطبيق", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        })

        setContent {
            IraqMaxProTheme {
                // These remembered flags gate the startup screens. The splash stays until both the
                // timer flag and the check flag are true.
                var splashTimerDone by remember { mutableStateOf(false) }
                var updateCheckDone by remember { mutableStateOf(false) }
                var hasUpdate by remember { mutableStateOf(false) }
                val appUpdater = remember { app.appUpdater }

                // التشغيل المتوازي: البحث عن تحديثات بالخلفية مع شاشة البداية
                LaunchedEffect(Unit) {
                    try {
                        // Caps the check and the download start at 4.8 s. On timeout the block
                        // returns null without throwing, and hasUpdate keeps any value already
                        // set.
                        kotlinx.coroutines.withTimeoutOrNull(4_800) {
                            val result = appUpdater.checkForUpdateOnly()
                            if (result.hasUpdate) {
                                hasUpdate = true
                                appUpdater.retryDownload()
                            }
                        }
                    } catch (_: Exception) { }
                    // This runs after success, timeout or a caught exception, so the splash never
                    // waits on a failed check.
                    updateCheckDone = true
                }

                if (splashTimerDone && updateCheckDone) {
                    if (hasUpdate) {
                        // When an update is found, the update screen replaces the main screen
                        // entirely.
                        UpdateScreen(appUpdater, Modifier.fillMaxSize(), null)
                    } else {
                        MainScreen(app)
                    }
                } else {
                    SplashScreen(onTimerFinished = {
                        splashTimerDone = true
                    })
                }
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it instead of the launch intent.
        setIntent(intent)
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        val playerManager = (application as? IraqMaxProApplication)?.playerManager
        if (playerManager != null && playerManager.isFullScreen.value) {
            // تفعيل التحكم بأزرار الريموت والوسائط (تشغيل/إيقاف مؤقت/تقديم/ترجيع)
            if (playerManager.playbackStatus.value != iraq.max.pro.player.PlaybackStatus.IDLE) {
                when (event.action) {
                    android.view.KeyEvent.ACTION_DOWN -> {
                        if (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT || event.keyCode == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                            // Holding right or fast-forward switches to temporary 2x speed from
                            // the fifth down event (repeatCount 4) and consumes it. Earlier
                            // fast-forward events fall through and seek forward, while earlier
                            // DPAD_RIGHT events reach super.
                            if (event.repeatCount > 3) {
                                playerManager.setTemporary2xSpeed(true)
                                return true
                            }
                        }
                        when (event.keyCode) {
                            android.view.KeyEvent.KEYCODE_HEADSETHOOK,
                            android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                playerManager.togglePlayPause()
                                return true
                            }
                            android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                                playerManager.seekBack()
                                return true
                            }
                            android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                                playerManager.seekForward()
                                return true
                            }
                            android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                // Play and pause go straight to the player, while PLAY_PAUSE
                                // toggles through the manager.
                                playerManager.getPlayer().play()
                                return true
                            }
                            android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                playerManager.getPlayer().pause()
                                return true
                            }
                        }
                    }
                    android.view.KeyEvent.ACTION_UP -> {
                        // Releasing any key while 2x is active cancels it and consumes the event.
                        // Other releases fall through to super.
                        if (playerManager.isTemporary2xActive.value) {
                            playerManager.setTemporary2xSpeed(false)
                            return true
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        try {
            val playerManager = (application as? IraqMaxProApplication)?.playerManager
            // All four conditions must hold. For example, a full-screen video the user had paused
            // fails the playWhenReady check, so onResume will not start it.
            val shouldResume = playerManager != null &&
                playerManager.isFullScreen.value &&
                playerManager.playbackStatus.value in setOf(iraq.max.pro.player.PlaybackStatus.PLAYING, iraq.max.pro.player.PlaybackStatus.BUFFERING) &&
                playerManager.getPlayer().playWhenReady
            resumePlaybackOnForeground = shouldResume
            if (shouldResume) {
                playerManager?.getPlayer()?.pause()
            }
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "onPause error: ${e.message}")
        }
        // The player is paused before the superclass handles the pause.
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try {
            val playerManager = (application as? IraqMaxProApplication)?.playerManager
            if (resumePlaybackOnForeground && playerManager != null && playerManager.isFullScreen.value &&
                playerManager.playbackStatus.value != iraq.max.pro.player.PlaybackStatus.ERROR
            ) {
                // Resumes only if the player is still full screen and has not moved to ERROR while
                // in the background.
                playerManager.getPlayer().play()
            }
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "onResume error: ${e.message}")
        }
        // Cleared whether or not playback resumed, so a stale flag cannot trigger a later resume.
        resumePlaybackOnForeground = false
    }

    override fun onStop() {
        super.onStop()
        try {
            val playerManager = (application as? IraqMaxProApplication)?.playerManager
            // A finishing activity releases the player. Otherwise it is stopped, for example when
            // the activity is merely hidden.
            if (isFinishing) {
                playerManager?.release()
            } else {
                playerManager?.stop()
            }
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "onStop error: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Checked so that recreation after a configuration change keeps the player, and only a
            // real finish releases it.
            if (isFinishing) {
                (application as? IraqMaxProApplication)?.playerManager?.release()
            }
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "onDestroy error: ${e.message}")
        }
    }
}
