/*
 * Sets up process-wide state when the app starts and hands out a device-tuned Coil image loader.
 * onCreate stores the singleton reference, wraps the uncaught-exception handler with logging, then
 * builds the shared managers and publishes them through lateinit fields. The order matters:
 * preferencesManager is created before the data sources and repository that take it as an
 * argument. newImageLoader scales its cache sizes and request limits down on low-RAM devices. The
 * shared player is released in onTerminate.
 */
package iraq.max.pro

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.network.DramaLiveDataSource
import iraq.max.pro.data.network.PlaylistApiClient
import iraq.max.pro.data.network.ZionM3uSource
import iraq.max.pro.data.network.withoutIdentityHeaders
import iraq.max.pro.data.remote.RemoteSectionManager
import iraq.max.pro.data.repository.PlaylistRepository
import iraq.max.pro.data.tracking.InstallTrackerManager
import iraq.max.pro.data.update.AppUpdater
import iraq.max.pro.player.ExoPlayerManager
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class IraqMaxProApplication : Application(), ImageLoaderFactory {
    
    companion object {
        private lateinit var appInstance: IraqMaxProApplication
        /**
         * Reading this before onCreate has assigned appInstance throws
         * UninitializedPropertyAccessException.
         */
        val instance: IraqMaxProApplication get() = appInstance
    }
    
    /**
     * These lateinit managers are assigned only in onCreate, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: PlaylistRepository
    lateinit var playerManager: ExoPlayerManager
    lateinit var preferencesManager: PreferencesManager
    lateinit var watchProgressManager: WatchProgressManager
    lateinit var apiClient: PlaylistApiClient
    lateinit var appUpdater: AppUpdater
    lateinit var installTrackerManager: InstallTrackerManager
    lateinit var remoteSectionManager: RemoteSectionManager

    /**
     * يُحفظ في Application لأنه يعيش طول عمر العملية وليس طول دورة حياة أي Activity فردية.
     */
    var telegramDialogShownThisSession: Boolean = false
    
    override fun onCreate() {
        super.onCreate()
        appInstance = this
        
        // Global exception handler to catch any uncaught exceptions
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Logs the crash, then passes it to the handler that was installed before, so the
        // platform's normal crash handling still runs; if there was none, the exception is only
        // logged.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("IraqMaxProApp", "Handled uncaught exception on thread ${thread.name}: ${throwable.message}", throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }
        
        // Initialize preferences manager first
        preferencesManager = PreferencesManager.getInstance(this)
        
        // Initialize API client
        apiClient = PlaylistApiClient(context = this)
        
        // Initialize repository — يُمرَّر لها ZionM3uSource + مدير مسلسلات دراما لايف
        val zionM3uSource = ZionM3uSource(context = this)
        // This needs preferencesManager already set, which is why it is initialized first in
        // onCreate.
        val dramaLiveDataSource = DramaLiveDataSource(context = this, prefs = preferencesManager)
        // The repository receives the API client, the preferences and both content sources built
        // just above.
        repository = PlaylistRepository.getInstance(apiClient, preferencesManager, zionM3uSource, dramaLiveDataSource)
        
        // Initialize player manager
        playerManager = ExoPlayerManager.getInstance(this)
        
        // Initialize watch progress manager
        watchProgressManager = WatchProgressManager.getInstance(this)
        
        // Initialize app updater
        appUpdater = AppUpdater.getInstance(this)

        // Install/update tracker
        installTrackerManager = InstallTrackerManager.getInstance(this)

        // مدير الأقسام البعيدة
        remoteSectionManager = RemoteSectionManager.getInstance(this)
    }
    
    /**
     * تخصيص محرك الصور (Coil) بحسب قوة الجهاز:
     * الأجهزة المنخفضة الذاكرة تُقيَّد الذاكرة المؤقتة أكثر وتُقلَّل الطلبات المتوازية.
     */
    override fun newImageLoader(): ImageLoader {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the system service can't be obtained, the device is treated as not low-RAM and gets
        // the larger limits.
        val isLowRam = activityManager?.isLowRamDevice ?: false

        // This is the fraction of the app's available memory that Coil may use for decoded images,
        // for example 15% on a low-RAM device.
        val memoryCacheSizePercent = if (isLowRam) 0.15 else 0.22
        val allowedSimultaneousRequests = if (isLowRam) 16 else 32
        val allowedRequestsPerHost = if (isLowRam) 6 else 12

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .dispatcher(Dispatcher().apply {
                // Caps concurrent image downloads: on a low-RAM device, at most 16 in flight
                // overall and 6 to any single host.
                maxRequests = allowedSimultaneousRequests
                maxRequestsPerHost = allowedRequestsPerHost
            })
            .connectionPool(ConnectionPool(16, 5, TimeUnit.MINUTES))
            // إزالة ترويسات التعريف من طلبات الصور
            .withoutIdentityHeaders()
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(okHttpClient)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(memoryCacheSizePercent)
                    .strongReferencesEnabled(false)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("channel_logos_cache"))
                    // مُقلَّصة — الشعارات لا تحتاج مساحة واسعة
                    .maxSizeBytes(if (isLowRam) 120L * 1024 * 1024 else 250L * 1024 * 1024)
                    .build()
            }
            // السماح بـ RGB565 وتجاهل ترويسات التخزين المؤقت من الخادم
            .allowRgb565(true)
            .respectCacheHeaders(false)
            .crossfade(100)
            .build()
    }
    
    override fun onTerminate() {
        super.onTerminate()
        // Frees the player owned by playerManager when the Application is torn down.
        playerManager.release()
    }
}
