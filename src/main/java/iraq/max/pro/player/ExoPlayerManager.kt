/*
 * Manages one shared ExoPlayer for live channels, VOD and series episodes, and publishes its state
 * to the UI through StateFlows. A play request goes through playChannel, playEpisode or play,
 * which reset per-item state and start a new session; playStreamInternal then resolves the URL
 * (portal, lazy channel, ok.ru page or direct), picks a media source type and prepares the player.
 * Player listener events feed the status, progress and track flows, and any failure goes to
 * handlePlaybackError. That method works through a fixed order: switch to another listed source,
 * then alternate URLs, then the backup URL, then delayed retries, and finally an error message. A
 * session counter, bumped by play, retry, stop and release, cancels background results and posted
 * runnables that belong to an earlier item.
 */
package iraq.max.pro.player

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.local.WatchProgressItem
import iraq.max.pro.data.local.WatchProgressManager
import iraq.max.pro.data.model.ChannelSource
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.SourceHealthStatus
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.network.DramaLiveNativeClient
import iraq.max.pro.data.network.StalkerPortalClient
import iraq.max.pro.data.network.withoutIdentityHeaders
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds a single player instance, so every state flow describes the item most recently passed to
 * play; all posted work runs on the main looper through mainHandler.
 */
class ExoPlayerManager(private val context: Context) {

    companion object {
        @Volatile
        private var instance: ExoPlayerManager? = null

        /**
         * Double-checked locking on the volatile field, so concurrent first callers share one
         * instance. It stores the application context, so no Activity is kept alive by the
         * singleton.
         */
        fun getInstance(context: Context): ExoPlayerManager {
            return instance ?: synchronized(this) {
                instance ?: ExoPlayerManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Null only after release; getPlayer rebuilds it lazily through initializePlayer.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Background threads and extractor callbacks post their results here, so player calls and
     * state changes happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Prevents stale retry Runnables from replaying old media after the user zaps
    // to another channel or the current stream dies. Every play/stop/release bumps it.
    private val currentSessionId = AtomicLong(0L)

    /**
     * Resume point used by playStreamInternal for non-live items: set from startPositionMs in play
     * and from the last reported position when a VOD stream fails, so a retry continues where it
     * stopped.
     */
    private var lastSavedPositionMs: Long = 0L

    private val _playbackStatus = MutableStateFlow(PlaybackStatus.IDLE)
    val playbackStatus: StateFlow<PlaybackStatus> = _playbackStatus.asStateFlow()

    private val _currentTitle = MutableStateFlow("")
    val currentTitle: StateFlow<String> = _currentTitle.asStateFlow()

    /**
     * Item type set by play: "live" turns off position, duration, seeking and progress saving, and
     * turns on the stall watchdog; "series" turns on auto-advance at the end; any other value is
     * handled like VOD.
     */
    private val _streamType = MutableStateFlow("live")
    val streamType: StateFlow<String> = _streamType.asStateFlow()

    private val _isSeekable = MutableStateFlow(false)
    val isSeekable: StateFlow<Boolean> = _isSeekable.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Also read by the STATE_IDLE handler: while full screen, an idle player does not change the
     * status back to IDLE.
     */
    private val _isFullScreen = MutableStateFlow(false)
    val isFullScreen: StateFlow<Boolean> = _isFullScreen.asStateFlow()

    private val _aspectRatioMode = MutableStateFlow(AspectRatioMode.FILL)
    val aspectRatioMode: StateFlow<AspectRatioMode> = _aspectRatioMode.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _volume = MutableStateFlow(1f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    /**
     * Last audible volume, restored by toggleMute; setVolume updates it only for levels above
     * 0.001.
     */
    private var volumeBeforeMute = 1f

    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _audioTracks = MutableStateFlow<List<PlayerTrack>>(emptyList())
    val audioTracks: StateFlow<List<PlayerTrack>> = _audioTracks.asStateFlow()

    private val _subtitleTracks = MutableStateFlow<List<PlayerTrack>>(emptyList())
    val subtitleTracks: StateFlow<List<PlayerTrack>> = _subtitleTracks.asStateFlow()

    private val _availableSources = MutableStateFlow<List<ChannelSource>>(emptyList())
    val availableSources: StateFlow<List<ChannelSource>> = _availableSources.asStateFlow()

    private val _currentSource = MutableStateFlow<ChannelSource?>(null)
    val currentSource: StateFlow<ChannelSource?> = _currentSource.asStateFlow()

    /**
     * Health per ChannelSource id, written from the main thread and from the probe thread; the
     * probe thread writes through update so that concurrent writes are not lost.
     */
    private val _sourceHealthMap = MutableStateFlow<Map<String, SourceHealthStatus>>(emptyMap())
    val sourceHealthMap: StateFlow<Map<String, SourceHealthStatus>> = _sourceHealthMap.asStateFlow()

    private val _availableQualities = MutableStateFlow<List<StreamQuality>>(emptyList())
    val availableQualities: StateFlow<List<StreamQuality>> = _availableQualities.asStateFlow()

    /**
     * Label for the quality control, rebuilt by updateAvailableTracks and selectQuality; it starts
     * as the Arabic text for automatic quality.
     */
    private val _activeQualityLabel = MutableStateFlow("تلقائي")
    val activeQualityLabel: StateFlow<String> = _activeQualityLabel.asStateFlow()

    /**
     * True until the user picks a fixed video track; updateAvailableTracks uses it to decide which
     * list entry is shown as selected.
     */
    private val _isAutoQuality = MutableStateFlow(true)
    val isAutoQuality: StateFlow<Boolean> = _isAutoQuality.asStateFlow()

    /**
     * The URL now being played. playStreamInternal overwrites it on every call, so after a
     * failover or a resolution it holds the alternate, backup or resolved URL, not the one given
     * to play.
     */
    private var currentUrl: String = ""
    val currentStreamUrl: String get() = currentUrl
    /**
     * Always null for live items, because play clears it when type is "live"; step 2 of
     * handlePlaybackError therefore applies only to non-live items.
     */
    private var currentBackupUrl: String? = null
    /**
     * Queue of the other deduplicated URLs given to play, used front first by handlePlaybackError;
     * each failure removes one entry and never puts it back.
     */
    private val alternateUrls: MutableList<String> = mutableListOf()
    /**
     * Counts consecutive delayed retries. STATE_READY, play, selectSource, retry and stop reset
     * it, so MAX_RETRIES limits failures in a row, not failures over the item's whole playback.
     */
    private var retryCount: Int = 0
    private val MAX_RETRIES = 5
    /**
     * Set once the swing to currentBackupUrl has happened, so that swing is done once per item and
     * later retries replay the backup.
     */
    private var isPlayingBackup = false

    var currentSeries: StreamItem? = null
        private set
    var currentEpisode: EpisodeItem? = null
        private set
    var currentSeriesDetail: SeriesDetail? = null
        private set
    var currentEpisodeNum: Int = 0
        private set
    var currentSeasonNum: Int = 0
        private set

    /**
     * Key for saved progress, watched marks and last-successful-source lookups; play sets it to
     * the URL when the caller passes no contentId.
     */
    var currentContentId: String = ""
        private set
    var currentPosterUrl: String = ""
        private set
    var currentSeriesName: String = ""
        private set

    /**
     * Grows by one each second of non-live playback; every fourth tick writes progress to storage,
     * so progress is saved about every 4 seconds.
     */
    private var progressTickCount = 0

    /**
     * Ticks once a second while the status is PLAYING or BUFFERING and reposts itself; any other
     * status ends the loop until startProgressTracking posts it again.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            exoPlayer?.let { player ->
                if (player.playbackState == Player.STATE_READY) {
                    if (_streamType.value == "live") {
                        // Live stream: no position, duration or seeking.
                        _currentPosition.value = 0L
                        _duration.value = 0L
                        _isSeekable.value = false
                    } else {
                        _currentPosition.value = player.currentPosition.coerceAtLeast(0L)
                        val dur = player.duration
                        if (dur > 0L && dur != C.TIME_UNSET) {
                            _duration.value = dur
                            _isSeekable.value = player.isCurrentMediaItemSeekable
                        } else {
                            _duration.value = 0L
                            _isSeekable.value = false
                        }
                        progressTickCount++
                        if (progressTickCount % 4 == 0) {
                            persistCurrentProgress()
                        }
                    }
                }
            }
            // This check comes after the update, so the tick that first sees PAUSED or ERROR still
            // refreshes the values once and then stops.
            if (_playbackStatus.value == PlaybackStatus.PLAYING || _playbackStatus.value == PlaybackStatus.BUFFERING) {
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    // Load error policy for the media sources: capped backoff between retries, and
    // location fallback when a source offers more than one location.
    private val liveLoadErrorPolicy = object :
        DefaultLoadErrorHandlingPolicy(/* minimumLoadableRetryCount = */ Int.MAX_VALUE) {

        // Caps how many times in a row one load may fail before getRetryDelayMsFor stops retrying
        // it.
        private val maxConsecutiveFallbacks: Int = 5

        // Worked values for errorCount 1 to 5: 1000, 2000, 4000, then 8000 and 16000, each capped
        // to 6000 ms. At errorCount 6 it returns TIME_UNSET, which the library treats as "do not
        // retry", so the error reaches onPlayerError.
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val errorCount = loadErrorInfo.errorCount
            if (errorCount > maxConsecutiveFallbacks) {
                return C.TIME_UNSET // exceeded our scale -> give up gracefully
            }
            // Exponential backoff: 1000, 2000, 4000, 6000 ms
            return (1000L * (1 shl (errorCount - 1))).coerceAtMost(6000L)
        }

        // Used only when a source reports more than one location, for example a DASH manifest with
        // several base URLs. With one location the default policy decides.
        override fun getFallbackSelectionFor(
            fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
        ): LoadErrorHandlingPolicy.FallbackSelection? {
            if (fallbackOptions.numberOfLocations <= 1) {
                return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
            }
            // Exclude the failing location briefly at first, longer after 3 consecutive failures
            val attempt = loadErrorInfo.errorCount
            // Example: the third failure excludes the failing location for 2000 ms, the fourth and
            // later ones for 5000 ms, while the player tries another location.
            val exclusionDurationMs = if (attempt <= 3) 2000L else 5000L
            return LoadErrorHandlingPolicy.FallbackSelection(
                /* type = */ LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION,
                /* exclusionDurationMs = */ exclusionDurationMs
            )
        }
    }

    // Hard watchdog: if a live channel sits buffering for ~8s it has truly stalled.
    private val stallWatchdogRunnable = Runnable {
        // Acts only if the item is still live and still buffering when the runnable runs, so a
        // stream that recovered within the 8 seconds is left alone.
        if (_streamType.value == "live" && _playbackStatus.value == PlaybackStatus.BUFFERING) {
            // The watchdog posts nothing that waits, so it passes the current session id to
            // handlePlaybackError, which then treats the stall like a playback error.
            val sessionAtWatchdog = currentSessionId.get()
            Log.w("ExoPlayerManager", "⚡ Live stream stall watchdog (8s) triggered -> auto-recovering stream")
            handlePlaybackError(PlaybackException("Live stream stalled", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT), sessionAtWatchdog)
        }
    }

    /**
     * Shared by the health probes, which build a copy with shorter timeouts through newBuilder;
     * keeps up to 16 idle connections for 5 minutes each.
     */
    private val okHttpClient: OkHttpClient = (
        OkHttpClient.Builder()
            .connectionPool(ConnectionPool(16, 5, TimeUnit.MINUTES))
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
    ).withoutIdentityHeaders().build()

    private val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
        .setDefaultRequestProperties(mapOf(
            "Accept" to "*/*"
        ))

    // Allows seeking in constant-bitrate streams that have no seek index.
    private val extractorsFactory = DefaultExtractorsFactory()
        .setConstantBitrateSeekingEnabled(true)

    /**
     * Assigned in initializePlayer just before the player is built, so any rebuild of the player
     * also rebuilds it.
     */
    private lateinit var mediaSourceFactory: DefaultMediaSourceFactory

    init {
        // The player is built when the singleton is first created, so that first getInstance call
        // pays the setup cost.
        initializePlayer()
    }

    /**
     * Writes a progress entry only for non-live items that have a player, a known positive
     * duration, a position above zero and a non-blank content id. It passes currentContentId as
     * both of the first two fields of the entry.
     */
    fun persistCurrentProgress() {
        if (_streamType.value == "live") return
        val player = exoPlayer ?: return
        val pos = player.currentPosition
        val dur = player.duration
        if (dur > 0 && dur != C.TIME_UNSET && pos > 0 && currentContentId.isNotBlank()) {
            WatchProgressManager.getInstance(context).saveProgress(
                WatchProgressItem(
                    currentContentId,
                    currentContentId,
                    _currentTitle.value,
                    _streamType.value,
                    currentSeriesName,
                    currentSeasonNum,
                    currentEpisodeNum,
                    currentPosterUrl,
                    currentUrl,
                    pos,
                    dur
                )
            )
        }
    }

    /**
     * Every public control goes through this method, so using the manager after release rebuilds a
     * fresh player, with its listener, instead of failing.
     */
    fun getPlayer(): ExoPlayer {
        if (exoPlayer == null) {
            initializePlayer()
        }
        return exoPlayer!!
    }

    private fun initializePlayer() {
        // Extension renderers off; decoder fallback on so another decoder is tried if one fails.
        val renderersFactory = DefaultRenderersFactory(context).apply {
            // With extension renderers off only the platform decoders are used; decoder fallback
            // tries the next matching decoder when the first one fails to initialize.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            setEnableDecoderFallback(true)
        }

        // MediaSourceFactory natively manages multiplexing DASH, HLS, SmoothStreaming
        mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory)
            .setDataSourceFactory(dataSourceFactory)

        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // With no ActivityManager the memory class is taken as 128, which falls into the low-RAM
        // profile.
        val memoryClass = activityManager?.memoryClass ?: 128
        // Example: a memory class of 192 MB counts as low RAM and gives 3.5 s / 8 s buffers with
        // an 8 MiB cap; a memory class of 512 MB that is not flagged low-RAM gives 5 s / 12 s and
        // 16 MiB.
        val isLowRam = (activityManager?.isLowRamDevice == true) || memoryClass <= 256

        val minLiveBufferMs = if (isLowRam) 3_500 else 5_000
        val maxLiveBufferMs = if (isLowRam) 8_000 else 12_000

        // The third and fourth values are how much media must be buffered before playback starts
        // (800 ms) and before it resumes after a rebuffer (1500 ms). With no back buffer, memory
        // holds only media ahead of the playhead.
        val loadControl = DefaultLoadControl.Builder()
            // Small buffers keep live IPTV / TS streams close to the live edge
            .setBufferDurationsMs(
                minLiveBufferMs,
                maxLiveBufferMs,
                800,
                1500
            )
            .setTargetBufferBytes(if (isLowRam) 8 * 1024 * 1024 else 16 * 1024 * 1024) // Buffer bytes cap
            .setBackBuffer(0, false)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // CLOSEST_SYNC moves seeks to the nearest keyframe; the network wake mode keeps the device
        // awake and the Wi-Fi on during streaming; the noisy-audio setting pauses playback when
        // headphones are unplugged.
        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setSeekParameters(SeekParameters.CLOSEST_SYNC)
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                playWhenReady = true
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            // Each entry into buffering removes any pending watchdog and posts it
                            // again, so the 8 seconds count from the latest buffering start, and
                            // only for live items.
                            Player.STATE_BUFFERING -> {
                                _playbackStatus.value = PlaybackStatus.BUFFERING
                                mainHandler.removeCallbacks(stallWatchdogRunnable)
                                if (_streamType.value == "live") {
                                    mainHandler.postDelayed(stallWatchdogRunnable, 8000)
                                }
                            }
                            // Reaching READY means the current URL works, so it clears the error,
                            // resets the retry count and stops the watchdog.
                            Player.STATE_READY -> {
                                mainHandler.removeCallbacks(stallWatchdogRunnable)
                                _errorMessage.value = null
                                retryCount = 0
                                // The status follows playWhenReady, not isPlaying, so a player
                                // that is paused but ready shows PAUSED.
                                _playbackStatus.value = if (playWhenReady) PlaybackStatus.PLAYING else PlaybackStatus.PAUSED
                                _isSeekable.value = if (_streamType.value == "live") false else isCurrentMediaItemSeekable
                                val mediaDuration = duration
                                _duration.value = if (_streamType.value == "live") 0L else if (mediaDuration > 0 && mediaDuration != C.TIME_UNSET) mediaDuration else 0L
                                
                                // Remember the source that started playing and mark it as working
                                val activeSource = _currentSource.value
                                // The source is saved as last successful only for items with a
                                // content id; playChannel and play read this value to pick which
                                // source to start with next time.
                                if (activeSource != null && currentContentId.isNotBlank()) {
                                    PreferencesManager.getInstance(context).setLastSuccessfulSource(currentContentId, activeSource.id)
                                    val currentMap = _sourceHealthMap.value.toMutableMap()
                                    currentMap[activeSource.id] = SourceHealthStatus.WORKING
                                    _sourceHealthMap.value = currentMap
                                }
                                startProgressTracking()
                            }
                            // The end of any item marks it as watched; only series items go on to
                            // the next episode.
                            Player.STATE_ENDED -> {
                                mainHandler.removeCallbacks(stallWatchdogRunnable)
                                _playbackStatus.value = PlaybackStatus.PAUSED
                                stopProgressTracking()
                                if (currentContentId.isNotBlank()) {
                                    WatchProgressManager.getInstance(context).markAsWatched(currentContentId)
                                }
                                if (_streamType.value == "series") {
                                    // The next episode starts after 1.2 seconds and only if no
                                    // play, stop, retry or release has run meanwhile and the item
                                    // is still a series.
                                    val sessionAtEnd = currentSessionId.get()
                                    mainHandler.postDelayed({
                                        if (sessionAtEnd == currentSessionId.get() && _streamType.value == "series") {
                                            playNextEpisode()
                                        }
                                    }, 1200L)
                                }
                            }
                            Player.STATE_IDLE -> {
                                mainHandler.removeCallbacks(stallWatchdogRunnable)
                                // Keeps an ERROR status visible after the player goes idle, and
                                // does not switch to IDLE while full screen so the player screen
                                // still shows.
                                if (_playbackStatus.value != PlaybackStatus.ERROR && !_isFullScreen.value) {
                                    _playbackStatus.value = PlaybackStatus.IDLE
                                }
                                stopProgressTracking()
                            }
                        }
                    }

                    // Changes of isPlaying outside READY are ignored, so buffering changes are
                    // left to onPlaybackStateChanged; a pause saves progress at once and does not
                    // wait for the 4-second cycle.
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (playbackState == Player.STATE_READY) {
                            _playbackStatus.value = if (isPlaying) PlaybackStatus.PLAYING else PlaybackStatus.PAUSED
                            if (isPlaying) {
                                startProgressTracking()
                            } else {
                                stopProgressTracking()
                                persistCurrentProgress()
                            }
                        }
                    }

                    override fun onTracksChanged(tracks: Tracks) {
                        updateAvailableTracks(tracks)
                    }

                    // The error is tied to the current session, so handlePlaybackError never
                    // discards it as stale.
                    override fun onPlayerError(error: PlaybackException) {
                        stopProgressTracking()
                        handlePlaybackError(error, currentSessionId.get())
                    }
                })
            }
    }

    /**
     * Removing before posting makes sure only one progress loop runs, even when READY and
     * onIsPlayingChanged both start it.
     */
    private fun startProgressTracking() {
        mainHandler.removeCallbacks(progressRunnable)
        mainHandler.post(progressRunnable)
    }

    private fun stopProgressTracking() {
        mainHandler.removeCallbacks(progressRunnable)
    }

    /**
     * Rebuilds the audio, subtitle and video-quality lists from scratch on each track change.
     * Entry ids take the form "group_track", and the stored indexes are used again by selectTrack
     * and selectQuality against player.currentTracks.
     */
    private fun updateAvailableTracks(tracks: Tracks) {
        val audioList = mutableListOf<PlayerTrack>()
        val subtitleList = mutableListOf<PlayerTrack>()
        val videoQualities = mutableListOf<StreamQuality>()

        var groupIndex = 0
        for (group in tracks.groups) {
            val trackType = group.type
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val isSelected = group.isTrackSelected(i)
                val id = "${groupIndex}_$i"
                
                // Label falls back from the format label to the language code, then to a numbered
                // Arabic name, using the index within the group starting at 1.
                val label = format.label ?: format.language ?: "مسار ${i + 1}"
                
                when (trackType) {
                    C.TRACK_TYPE_AUDIO -> {
                        audioList.add(PlayerTrack(
                            id = id,
                            name = label,
                            language = format.language,
                            isSelected = isSelected,
                            groupIndex = groupIndex,
                            trackIndex = i
                        ))
                    }
                    C.TRACK_TYPE_VIDEO -> {
                        val height = format.height
                        val width = format.width
                        val bitrate = format.bitrate
                        // Each height is placed in the highest band it reaches. Examples: 1080
                        // gives "1080p Full HD", 700 gives "576p SD", 200 gives "200p", and a
                        // height of zero or less, as for an unknown height, gives the Arabic text
                        // for source quality.
                        val videoLabel = when {
                            height >= 2160 -> "4K Ultra HD (2160p)"
                            height >= 1440 -> "2K Quad HD (1440p)"
                            height >= 1080 -> "1080p Full HD"
                            height >= 720 -> "720p HD"
                            height >= 576 -> "576p SD"
                            height >= 480 -> "480p SD"
                            height >= 360 -> "360p"
                            height >= 240 -> "240p"
                            height > 0 -> "${height}p"
                            else -> "جودة المصدر"
                        }
                        videoQualities.add(StreamQuality(
                            id = id,
                            label = videoLabel,
                            height = height,
                            width = width,
                            bitrate = bitrate,
                            isSelected = isSelected,
                            isAuto = false,
                            groupIndex = groupIndex,
                            trackIndex = i
                        ))
                    }
                    C.TRACK_TYPE_TEXT -> {
                        subtitleList.add(PlayerTrack(
                            id = id,
                            name = label,
                            language = format.language,
                            isSelected = isSelected,
                            groupIndex = groupIndex,
                            trackIndex = i
                        ))
                    }
                }
            }
            // groupIndex counts every group, including video and other types, so the stored index
            // matches the position in tracks.groups.
            groupIndex++
        }

        _audioTracks.value = audioList
        _subtitleTracks.value = subtitleList

        if (videoQualities.isNotEmpty()) {
            // Sort by highest resolution/bitrate first
            val sorted = videoQualities.sortedWith(
                compareByDescending<StreamQuality> { it.height }.thenByDescending { it.bitrate }
            )
            
            // Include an explicit "Auto" option at the top
            val isAuto = _isAutoQuality.value
            val finalQualities = mutableListOf<StreamQuality>()
            finalQualities.add(StreamQuality(
                id = "auto",
                label = "تلقائي (Auto) - تكيفي ذكي",
                height = -1,
                isSelected = isAuto,
                isAuto = true
            ))
            // While in auto mode no real track is shown as selected, even though the player has
            // picked one; in manual mode the selection reported by the player is kept.
            finalQualities.addAll(sorted.map { it.copy(isSelected = !isAuto && it.isSelected) })
            
            _availableQualities.value = finalQualities

            // For the auto label, the track the player chose is preferred, otherwise the highest
            // one. Example: if the player chose the 720p track, the label shows the auto text with
            // "(720p)".
            val selectedTrack = sorted.firstOrNull { it.isSelected }
            if (isAuto) {
                val best = selectedTrack ?: sorted.firstOrNull()
                _activeQualityLabel.value = if (best != null && best.height > 0) {
                    "تلقائي (${best.height}p)"
                } else {
                    "تلقائي (Auto)"
                }
            } else {
                // In manual mode a selected track with no known height leaves the previous label
                // in place.
                if (selectedTrack != null && selectedTrack.height > 0) {
                    _activeQualityLabel.value = "${selectedTrack.height}p"
                }
            }
        } else {
            // Streams with no video track list no qualities, so the quality control has nothing to
            // offer.
            _availableQualities.value = emptyList()
            _activeQualityLabel.value = "تلقائي / HD"
        }
    }

    /**
     * Auto clears every video override and removes the size and bitrate caps, so adaptive
     * selection can choose any track. A manual choice replaces video overrides with one that pins
     * the chosen track within its group.
     */
    fun selectQuality(quality: StreamQuality) {
        val player = getPlayer()
        if (quality.isAuto) {
            _isAutoQuality.value = true
            val tsBuilder = player.trackSelectionParameters.buildUpon()
            tsBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            tsBuilder.setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
            tsBuilder.setMaxVideoBitrate(Int.MAX_VALUE)
            player.trackSelectionParameters = tsBuilder.build()
            
            _availableQualities.update { list ->
                list.map { q -> q.copy(isSelected = q.isAuto) }
            }
            _activeQualityLabel.value = "تلقائي (Auto)"
        } else {
            // Entries without real indexes, such as the auto entry with height -1, are refused in
            // manual mode.
            if (quality.groupIndex < 0 || quality.trackIndex < 0) return
            _isAutoQuality.value = false
            val groups = player.currentTracks.groups
            // If the track list changed and the index is now out of range, nothing is applied, but
            // manual mode has already been set.
            if (quality.groupIndex < groups.size) {
                val group = groups[quality.groupIndex]
                val tsBuilder = player.trackSelectionParameters.buildUpon()
                tsBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                
                val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(quality.trackIndex))
                tsBuilder.setOverrideForType(override)
                player.trackSelectionParameters = tsBuilder.build()

                _availableQualities.update { list ->
                    list.map { q -> q.copy(isSelected = !q.isAuto && q.id == quality.id) }
                }
                _activeQualityLabel.value = if (quality.height > 0) "${quality.height}p" else quality.label
            }
        }
    }

    /**
     * Changes the active source for the current item without starting a new session: the URL, the
     * backup and the retry state are reset, the source is marked CHECKING, and it is saved as last
     * successful before it has played.
     */
    fun selectSource(source: ChannelSource, autoFailover: Boolean = false) {
        _currentSource.value = source
        currentUrl = source.url
        currentBackupUrl = source.backupUrl
        isPlayingBackup = false
        retryCount = 0
        _errorMessage.value = null

        _playbackStatus.value = PlaybackStatus.BUFFERING
        val map = _sourceHealthMap.value.toMutableMap()
        map[source.id] = SourceHealthStatus.CHECKING
        _sourceHealthMap.value = map

        if (currentContentId.isNotBlank()) {
            PreferencesManager.getInstance(context).setLastSuccessfulSource(currentContentId, source.id)
        }

        // The start is posted with the current session id, so a play, stop, retry or release that
        // runs first cancels it.
        val sessionAtSwitch = currentSessionId.get()
        mainHandler.post {
            if (sessionAtSwitch == currentSessionId.get()) {
                playStreamInternal(source.url)
            }
        }
    }

    /**
     * Runs the probes one after another on a single new thread. Sources already known to be
     * WORKING are skipped, and the others show CHECKING while their request is in progress.
     */
    fun probeSourcesHealthAsync(sources: List<ChannelSource> = _availableSources.value) {
        if (sources.isEmpty()) return
        Thread {
            // Each step updates only this source's entry in the current map, so marks made
            // meanwhile on the main thread or by another probe are kept.
            for (src in sources) {
                if (_sourceHealthMap.value[src.id] == SourceHealthStatus.WORKING) continue
                _sourceHealthMap.update { it + (src.id to SourceHealthStatus.CHECKING) }

                val isWorking = checkSourceConnection(src)
                _sourceHealthMap.update { it + (src.id to isWorking) }
            }
        }.start()
    }

    /**
     * Returns UNAVAILABLE only for a blank URL or an HTTP 404 or 410. Lazy, portal and embed
     * markers are reported as WORKING without any request, as are error and exception cases.
     */
    private fun checkSourceConnection(src: ChannelSource): SourceHealthStatus {
        var targetUrl = src.url.trim()
        if (targetUrl.isBlank()) return SourceHealthStatus.UNAVAILABLE

        if (targetUrl == "1" || targetUrl.contains(".LS.V2") || targetUrl.contains("description_") || targetUrl.contains("daddy_") || DramaLiveNativeClient.isEmbedUrl(targetUrl)) {
            return SourceHealthStatus.WORKING
        }

        try {
            // The URL is resolved first so the probe requests the same address and uses the same
            // header hints as playback.
            val streamParams = StreamUrlResolver.resolve(targetUrl)
            if (streamParams.streamUrl.isNotBlank() && streamParams.streamUrl != targetUrl) {
                targetUrl = streamParams.streamUrl
            }

            val lowercaseUrl = targetUrl.lowercase()
            if (DramaLiveNativeClient.isEmbedUrl(targetUrl) ||
                lowercaseUrl.contains("/e/") || lowercaseUrl.contains("tossequip") ||
                lowercaseUrl.contains("quotarevival")
            ) {
                return SourceHealthStatus.WORKING
            }
            // Asks for only the first 1025 bytes, so a reachable stream answers quickly with 206
            // or 200 and does not send its whole body.
            val requestBuilder = Request.Builder()
                .url(targetUrl)
                .get() // Use GET since some stream servers reject HEAD requests
                .header("Range", "bytes=0-1024") // Read small range to check reachability & save bandwidth
                .header("Accept", "*/*")

            // Apply the source's own headers
            for ((k, v) in src.headers) {
                // The source's own headers are applied before the fallbacks, and each fallback is
                // added only when the source lacks that header, checked without regard to case.
                if (k.isNotBlank() && v.isNotBlank()) {
                    requestBuilder.header(k, v)
                }
            }

            // User-Agent fallback
            if (src.headers.keys.none { it.equals("user-agent", ignoreCase = true) }) {
                requestBuilder.header("User-Agent", streamParams.userAgent?.takeIf { it.isNotBlank() } ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36")
            }
            // Referer fallback
            if (src.headers.keys.none { it.equals("referer", ignoreCase = true) }) {
                if (!streamParams.referer.isNullOrBlank()) requestBuilder.header("Referer", streamParams.referer!!)
            }
            // Origin fallback
            if (src.headers.keys.none { it.equals("origin", ignoreCase = true) }) {
                if (!streamParams.origin.isNullOrBlank()) requestBuilder.header("Origin", streamParams.origin!!)
            }

            // The probe's 7-second timeouts are shorter than the playback client's 25-second read
            // timeout, so a slow server does not hold the probe thread as long.
            val checkingClient = okHttpClient.newBuilder()
                .connectTimeout(7, TimeUnit.SECONDS)
                .readTimeout(7, TimeUnit.SECONDS)
                .followRedirects(true) // Follow auto-redirects to get final state
                .followSslRedirects(true)
                .build()

            // use closes the response on every path, including the early returns inside the block.
            checkingClient.newCall(requestBuilder.build()).execute().use { response ->
                val code = response.code
                // active code responses: 200 OK, 206 Partial Content, 301/302 Redirections, 416 Range Not Satisfiable
                return if (code in 200..399 || code == 416) {
                    SourceHealthStatus.WORKING
                } else if (code == 404 || code == 410) {
                    SourceHealthStatus.UNAVAILABLE
                } else {
                    // For other responses like 403 Forbidden or 401 Unauthorized, 
                    // the locked server requires authorization headers/cookies, meaning it IS ALIVE.
                    SourceHealthStatus.WORKING
                }
            }
        } catch (e: Exception) {
            // A failed health check doesn't mark the source dead
            return SourceHealthStatus.WORKING // Let player retry logic handle unstable sources
        }
    }

    /**
     * trackType is not used. The override's type comes from the group, and it replaces any earlier
     * override for that type. The type is enabled again, so a subtitle chosen after
     * disableSubtitles shows.
     */
    fun selectTrack(track: PlayerTrack, trackType: Int) {
        // Indexes that are out of range, for example after the track list changed, leave the
        // selection unchanged.
        val player = getPlayer()
        val groups = player.currentTracks.groups
        if (track.groupIndex >= 0 && track.groupIndex < groups.size) {
            val group = groups[track.groupIndex]
            val tsBuilder = player.trackSelectionParameters.buildUpon()
            tsBuilder.setTrackTypeDisabled(group.type, false)
            val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(track.trackIndex))
            tsBuilder.setOverrideForType(override)
            player.trackSelectionParameters = tsBuilder.build()
        }
    }

    /**
     * Turns off every text track, and any subtitle override stays stored. selectTrack enables the
     * type again.
     */
    fun disableSubtitles() {
        val player = getPlayer()
        val tsBuilder = player.trackSelectionParameters.buildUpon()
        tsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        player.trackSelectionParameters = tsBuilder.build()
    }

    /**
     * Speed to restore when the temporary 2x ends; it is read only while _isTemporary2xActive is
     * true.
     */
    private var speedBeforeBoost: Float = 1.0f

    private val _isTemporary2xActive = MutableStateFlow(false)
    val isTemporary2xActive: StateFlow<Boolean> = _isTemporary2xActive.asStateFlow()

    /**
     * Repeated enable calls while active do nothing, so speedBeforeBoost keeps the speed from
     * before the boost and not 2.0.
     */
    fun setTemporary2xSpeed(enable: Boolean) {
        if (enable) {
            if (!_isTemporary2xActive.value) {
                speedBeforeBoost = _playbackSpeed.value
                _isTemporary2xActive.value = true
                setSpeed(2.0f)
            }
        } else {
            if (_isTemporary2xActive.value) {
                _isTemporary2xActive.value = false
                setSpeed(speedBeforeBoost)
            }
        }
    }

    /**
     * Sets the pitch to the default, so only the tempo changes. play calls this with 1.0 for each
     * new item.
     */
    fun setSpeed(speed: Float) {
        _playbackSpeed.value = speed
        getPlayer().playbackParameters = PlaybackParameters(speed)
    }

    /**
     * Handles a failure in the order set out below. Each recovery step returns after posting its
     * work, so one error moves only one step; the next error then starts again at the top, where
     * the source list is checked first.
     */
    private fun handlePlaybackError(error: PlaybackException, sessionId: Long) {
        // A stream errored -- only react if it still belongs to the live session.
        if (sessionId != currentSessionId.get() || _playbackStatus.value == PlaybackStatus.IDLE) {
            return
        }

        // BEHIND_LIVE_WINDOW: a pure IPTV stream we fell too far behind -- snap back to the
        // live edge instantly instead of leaving the user on a frozen frame.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Seeking to the default position of a live window puts the playhead at the live edge,
            // and prepare then restarts loading after the error.
            try { exoPlayer?.seekToDefaultPosition() } catch (_: Throwable) {}
            exoPlayer?.prepare()
            exoPlayer?.play()
            return
        }

        // Save position only for VOD (live streams can't be seeked back to).
        if (_streamType.value != "live" && _currentPosition.value > 0) {
            lastSavedPositionMs = _currentPosition.value
        }

        // The failed source is shown as UNAVAILABLE before any failover, so the source list
        // displays the failure even when playback moves on.
        val activeSource = _currentSource.value
        if (activeSource != null) {
            val map = _sourceHealthMap.value.toMutableMap()
            map[activeSource.id] = SourceHealthStatus.UNAVAILABLE
            _sourceHealthMap.value = map
        }

        // Failover to the next alternative non-iframe source if available
        val list = _availableSources.value
        // Looks only at sources after the current one in list order; when the active source is
        // missing from the list, this step is skipped.
        val currentIndex = list.indexOfFirst { it.id == activeSource?.id }
        if (currentIndex >= 0) {
            for (i in currentIndex + 1 until list.size) {
                val candidate = list[i]
                val lowercaseUrl = candidate.url.lowercase()
                // Skips entries with blank URLs and embed-page style URLs, moving on to the next
                // direct candidate.
                if (lowercaseUrl.contains("/e/") || lowercaseUrl.contains("quotarevival.net") ||
                    lowercaseUrl.contains("ordernap.net") || lowercaseUrl.contains("tossequip.net") || 
                    lowercaseUrl.isBlank()
                ) {
                    continue
                }
                Log.i("ExoPlayerManager", "Failover switching to alternative source: ${candidate.name}")
                // selectSource resets retryCount and isPlayingBackup, so the new source gets the
                // full recovery sequence.
                selectSource(candidate, autoFailover = true)
                return
            }
        }

        // 1. Alternate-URL failover.
        if (alternateUrls.isNotEmpty()) {
            // alternateUrls already holds the backup URL after deduplication in play, so for a
            // non-live item the alternates step tries the backup before step 2.
            val nextUrl = alternateUrls.removeAt(0)
            _playbackStatus.value = PlaybackStatus.BUFFERING
            _errorMessage.value = null
            mainHandler.post {
                if (sessionId == currentSessionId.get()) {
                    currentUrl = nextUrl
                    playStreamInternal(nextUrl)
                }
            }
            return
        }

        // 2. Primary -> backup URL swing.
        if (!isPlayingBackup && !currentBackupUrl.isNullOrEmpty()) {
            // Marked before the post, so a second error that arrives before the post runs does not
            // start another swing.
            isPlayingBackup = true
            _playbackStatus.value = PlaybackStatus.BUFFERING
            _errorMessage.value = null
            mainHandler.post {
                if (sessionId == currentSessionId.get()) {
                    val backupUrl = currentBackupUrl!!
                    currentUrl = backupUrl
                    playStreamInternal(backupUrl)
                }
            }
            return
        }

        // 3. Delayed retries of the current URL.
        if (retryCount < MAX_RETRIES) {
            // Example delays: first retry 400 ms, second 1500 ms, third to fifth 3000 ms each; a
            // sixth error in a row, with no READY in between, goes to the error message.
            retryCount++
            val delayMs = when (retryCount) {
                1 -> 400L
                2 -> 1500L
                else -> 3000L
            }
            _playbackStatus.value = PlaybackStatus.BUFFERING
            _errorMessage.value = null
            mainHandler.postDelayed({
                if (sessionId == currentSessionId.get()) {
                    // After the backup swing, retries replay the backup URL and not the primary.
                    val urlToPlay = if (isPlayingBackup && !currentBackupUrl.isNullOrEmpty()) {
                        currentBackupUrl!!
                    } else {
                        currentUrl
                    }
                    playStreamInternal(urlToPlay)
                }
            }, delayMs)
            return
        }

        // 4. All attempts exhausted -> surface a concrete, user-friendly error.
        _playbackStatus.value = PlaybackStatus.ERROR
        val errorCode = error.errorCode
        // Maps the library error code to one of four Arabic messages: connection failure or
        // timeout, a bad HTTP status, a malformed container or manifest, and any other case.
        val friendlyMsg = when {
            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "تعذر الاتصال بخادم البث، يرجى التحقق من اتصالك بالإنترنت"
            errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                "سيرفر البث مشغول أو متوقف مؤقتاً من المصدر"
            errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                    errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                "صيغة البث غير متوافقة أو معطلة من المصدر"
            else -> "تعذر تشغيل هذا الرابط حالياً من المصدر، جرب قناة أخرى"
        }
        _errorMessage.value = friendlyMsg
    }

    fun playChannel(channel: StreamItem) {
        // Lazy channel entries carry the marker URL "1" or a ".LS.V2" host in place of a real
        // stream, so their sources must be fetched before play can choose one.
        if (channel.sourceCode == "DRAMA_LIVE") {
            val sources = channel.sources
            val isLazyNode = sources.isEmpty() || channel.streamUrl == "1" ||
                             channel.streamUrl.startsWith("http://.LS.V2") ||
                             sources.any { it.url == "1" || it.url.startsWith("http://.LS.V2") }
            
            if (isLazyNode) {
                _playbackStatus.value = PlaybackStatus.BUFFERING
                _currentTitle.value = channel.name
                _isFullScreen.value = true
                
                // Starting a session here cancels older posted work while the sources are fetched;
                // play bumps the counter again when it runs.
                val sessionId = currentSessionId.incrementAndGet()

                Thread {
                    // Uses rawId when present; otherwise strips the "drama_" and "dl_" prefixes
                    // from the channel id to get the id the client expects.
                    val cleanId = channel.rawId.ifEmpty { channel.id.removePrefix("drama_").removePrefix("dl_") }
                    val allSources = DramaLiveNativeClient.getInstance().resolveAllSourcesForChannel(cleanId)
                    
                    mainHandler.post {
                        if (sessionId == currentSessionId.get()) {
                            if (allSources.isNotEmpty()) {
                                // When the fetch returns sources, the channel's source list and
                                // stream URL are changed on the StreamItem itself, so later reads
                                // of the same object see the fetched sources.
                                channel.sources.clear()
                                channel.sources.addAll(allSources)
                                channel.streamUrl = allSources.first().url
                            }
                            val allAvailable = channel.resolvedSources
                            val lastGoodId = PreferencesManager.getInstance(context).getLastSuccessfulSource(channel.id)
                            // Prefers the source that last reached READY for this channel,
                            // otherwise the first one; with no sources the channel's own stream
                            // and backup URLs are used.
                            val initialActive = allAvailable.firstOrNull { it.id == lastGoodId } ?: allAvailable.firstOrNull()
                            val safeAltList = initialActive?.url ?: channel.streamUrl
                            val safeBackup = initialActive?.backupUrl ?: channel.backupUrl
                            
                            play(
                                title = channel.name,
                                url = safeAltList,
                                backupUrl = safeBackup,
                                additionalAlternates = channel.alternateStreams,
                                type = "live",
                                contentId = channel.id,
                                posterUrl = channel.streamIcon,
                                initialSources = allAvailable
                            )
                        }
                    }
                }.start()
                return
            }
        }

        // Non-lazy channels pick their starting source the same way, without any fetch.
        val allAvailable = channel.resolvedSources
        val lastGoodId = PreferencesManager.getInstance(context).getLastSuccessfulSource(channel.id)
        val initialActive = allAvailable.firstOrNull { it.id == lastGoodId } ?: allAvailable.firstOrNull()
        val safeAltList = initialActive?.url ?: channel.streamUrl
        val safeBackup = initialActive?.backupUrl ?: channel.backupUrl
        play(
            title = channel.name,
            url = safeAltList,
            backupUrl = safeBackup,
            additionalAlternates = channel.alternateStreams,
            type = "live",
            contentId = channel.id,
            posterUrl = channel.streamIcon,
            initialSources = allAvailable
        )
    }

    /**
     * JvmOverloads lets Java callers leave out the trailing defaulted parameters.
     */
    @JvmOverloads
    fun play(
        title: String, 
        url: String, 
        backupUrl: String? = null, 
        additionalAlternates: List<String> = emptyList(),
        type: String = "live", 
        startPositionMs: Long = 0L,
        contentId: String = "",
        posterUrl: String = "",
        seriesName: String = "",
        seasonNum: Int = 0,
        episodeNum: Int = 0,
        initialSources: List<ChannelSource> = emptyList()
    ) {
        // A blank primary URL is ignored without any change of state, so whatever was playing
        // keeps playing.
        if (url.isBlank()) return

        // Normalize and dedupe primary, backup and alternate URLs.
        val allAlternateUrls = (listOf(url) + listOfNotNull(backupUrl) + additionalAlternates)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        if (allAlternateUrls.isEmpty()) {
            _playbackStatus.value = PlaybackStatus.ERROR
            _errorMessage.value = "رابط البث غير صالح"
            return
        }

        // Persist the current stream's progress before we invalidate its session.
        persistCurrentProgress()

        // Invalidate pending retries from the previous stream and start a new session.
        currentSessionId.incrementAndGet()
        // Removes every pending runnable on the main handler, including retries, the watchdog, the
        // progress loop and a pending next-episode start, not only the ones tied to a session.
        mainHandler.removeCallbacksAndMessages(null)

        this.currentUrl = allAlternateUrls.first()
        // Live items never keep a backup URL; their backup is tried only through the alternates
        // queue.
        this.currentBackupUrl = if (type == "live") null else backupUrl
        this.alternateUrls.clear()
        this.alternateUrls.addAll(allAlternateUrls.drop(1))
        this.isPlayingBackup = false
        this.retryCount = 0
        this.lastSavedPositionMs = startPositionMs

        this.currentContentId = contentId.ifBlank { url }
        this.currentPosterUrl = posterUrl
        this.currentSeriesName = seriesName
        this.currentSeasonNum = seasonNum
        this.currentEpisodeNum = episodeNum

        // Without given sources, a list is built from the URLs with ids src_1, src_2 and so on.
        // Example: url A, backup B and alternates [A, C] give src_1 = A, src_2 = B and src_3 = C;
        // with no backup, C would be src_2.
        val builtSources = if (initialSources.isNotEmpty()) {
            initialSources
        } else {
            val list = mutableListOf<ChannelSource>()
            var count = 1
            if (url.isNotBlank()) {
                list.add(ChannelSource(id = "src_1", name = "سيرفر 1 (رئيسي)", url = url, backupUrl = backupUrl, qualityLabel = "تلقائي / HD"))
                count++
            }
            if (!backupUrl.isNullOrBlank() && backupUrl != url) {
                list.add(ChannelSource(id = "src_2", name = "سيرفر $count (احتياطي)", url = backupUrl, qualityLabel = "SD / بديل"))
                count++
            }
            for (extra in additionalAlternates) {
                if (extra.isNotBlank() && extra != url && extra != backupUrl) {
                    list.add(ChannelSource(id = "src_$count", name = "سيرفر $count (بديل)", url = extra, qualityLabel = "تلقائي"))
                    count++
                }
            }
            list
        }
        
        _availableSources.value = builtSources
        
        // The last successful source is looked up only when the caller passed a contentId; the
        // default built from the URL is not used here.
        val lastGoodSourceId = if (contentId.isNotBlank()) PreferencesManager.getInstance(context).getLastSuccessfulSource(contentId) else null
        val activeSelected = builtSources.firstOrNull { it.id == lastGoodSourceId } ?: builtSources.firstOrNull()
        _currentSource.value = activeSelected

        _currentTitle.value = title
        _streamType.value = type
        _errorMessage.value = null
        _playbackStatus.value = PlaybackStatus.BUFFERING
        _currentPosition.value = 0L
        _duration.value = 0L
        // Non-live items are shown as seekable at once; the READY handler and the progress loop
        // then replace this with what the player reports.
        _isSeekable.value = (type != "live")
        // The speed goes back to 1x on the player itself, and a held 2x boost ends with the item.
        _isTemporary2xActive.value = false
        setSpeed(1.0f)
        _isFullScreen.value = true
        // The shared player keeps the last item's position when the next source is set without a
        // reset, so a new item starts from the beginning unless it resumes (startPositionMs).
        exoPlayer?.run { stop(); seekTo(0L) }

        // Probe source health in the background without blocking playback
        probeSourcesHealthAsync(builtSources)

        // Plays the chosen source's URL, which may differ from the first URL in the queue when an
        // earlier successful source was remembered.
        playStreamInternal(activeSelected?.url ?: currentUrl)
    }

    private fun playStreamInternal(streamUrl: String) {
        val player = getPlayer()
        this.currentUrl = streamUrl

        // The id is read before any work goes to the background, so a result that arrives after
        // the item changed is dropped.
        val sessionId = currentSessionId.get()

        // Stalker portal links are resolved on a background thread
        if (streamUrl.startsWith("stalker://resolve")) {
            Thread {
                val uri = Uri.parse(streamUrl)
                val type = uri.getQueryParameter("type") ?: ""
                val portalBase = uri.getQueryParameter("portal") ?: ""
                val mac = uri.getQueryParameter("mac") ?: ""
                val cmd = uri.getQueryParameter("cmd") ?: ""
                val id = uri.getQueryParameter("id") ?: ""
                val seasonStr = uri.getQueryParameter("series")
                // A missing or non-numeric "series" parameter counts as season 1.
                val seasonNum = seasonStr?.toIntOrNull() ?: 1

                val client = StalkerPortalClient.getInstance()
                // runBlocking is used only on this worker thread, so the suspend resolvers never
                // block the main looper.
                val resolvedUrl = runBlocking {
                    when (type) {
                        "VOD" -> client.resolveVodStreamUrl(portalBase, mac, cmd)
                        "SERIES" -> client.resolveSeriesStreamUrl(portalBase, mac, cmd, id, seasonNum)
                        else -> client.resolveChannelStreamUrl(portalBase, mac, cmd)
                    }
                }
                mainHandler.post {
                    if (sessionId == currentSessionId.get()) {
                        // Only a result beginning with "http" is played; anything else is passed
                        // into the recovery sequence as a bad-HTTP-status error.
                        if (!resolvedUrl.isNullOrBlank() && resolvedUrl.startsWith("http", ignoreCase = true)) {
                            playStreamInternal(resolvedUrl)
                        } else {
                            handlePlaybackError(
                                PlaybackException("تعذر استخراج رابط البث من سيرفر البوابة", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS),
                                sessionId
                            )
                        }
                    }
                }
            }.start()
            return
        }

        if (streamUrl == "1" || streamUrl.contains(".LS.V2") || streamUrl.contains("description_") || DramaLiveNativeClient.isEmbedUrl(streamUrl)) {
            Thread {
                // The content id has the same prefixes removed as in playChannel, so the client
                // receives the bare channel id.
                val cleanId = currentContentId.removePrefix("drama_").removePrefix("dl_")
                val resolved = DramaLiveNativeClient.getInstance().resolveServerStream(cleanId, streamUrl, "redirect")
                val direct = resolved.first
                val extractedHdrs = resolved.second
                mainHandler.post {
                    if (sessionId == currentSessionId.get()) {
                        // A usable result must be non-blank, differ from the input and not be
                        // another embed page; otherwise the code would keep resolving in a loop.
                        if (direct.isNotBlank() && direct != streamUrl && !DramaLiveNativeClient.isEmbedUrl(direct)) {
                            // The resolved headers are attached to the active source, so the
                            // direct-URL branch of the next call sends them with the media
                            // requests.
                            val updatedSource = _currentSource.value?.copy(
                                url = direct,
                                headers = extractedHdrs
                            ) ?: ChannelSource(
                                id = "src_1",
                                name = "سيرفر رئيسي",
                                url = direct,
                                headers = extractedHdrs
                            )
                            _currentSource.value = updatedSource
                            playStreamInternal(direct)
                        } else {
                            // Looks for a listed source with a direct, non-embed URL that differs
                            // from the one that failed, and plays it if it is not already the
                            // active source.
                            val alternate = _availableSources.value.firstOrNull { srv ->
                                val lower = srv.url.lowercase()
                                !lower.contains("/e/") && !lower.contains("quotarevival.net") &&
                                !lower.contains("ordernap.net") && !lower.contains("tossequip.net") &&
                                !lower.isBlank() && lower != streamUrl
                            }
                            if (alternate != null && alternate.id != _currentSource.value?.id) {
                                Log.w("ExoPlayerManager", "Selected source embed fallback; automatically routing to: ${alternate.name}")
                                _currentSource.value = alternate
                                playStreamInternal(alternate.url)
                            } else if (!currentBackupUrl.isNullOrBlank() && !currentBackupUrl!!.lowercase().contains("/e/") && currentBackupUrl != streamUrl) {
                                playStreamInternal(currentBackupUrl!!)
                            } else {
                                handlePlaybackError(
                                    PlaybackException("تعذر تشغيل هذا الرابط حالياً من المصدر", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED),
                                    sessionId
                                )
                            }
                        }
                    }
                }
            }.start()
            return
        }

        // OK.ru pages are resolved to a direct stream URL first
        if (streamUrl.contains("ok.ru/video")) {
            // The extractor reports back through a callback, and both outcomes are posted to the
            // main looper and checked against the session.
            OkRuExtractor.extract(streamUrl, object : OkRuExtractor.ExtractionCallback {
                override fun onSuccess(resolvedUrl: String, title: String) {
                    mainHandler.post {
                        if (sessionId == currentSessionId.get()) {
                            playStreamInternal(resolvedUrl)
                        }
                    }
                }
                override fun onFailure(e: Exception) {
                    mainHandler.post {
                        if (sessionId == currentSessionId.get()) {
                            handlePlaybackError(
                                PlaybackException("Failed to extract ok.ru stream: ${e.message}", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED),
                                sessionId
                            )
                        }
                    }
                }
            })
            return
        }

        // IPTV MPEG-TS / HLS extension handling
        try {
            val resolved = StreamUrlResolver.resolve(streamUrl)
            // A URL counts as a portal stream if either the original or the resolved form contains
            // "mac=" or a /play/live.php or /play/movie.php path.
            val isStalker = streamUrl.contains("mac=", ignoreCase = true) || 
                            streamUrl.contains("/play/live.php", ignoreCase = true) || 
                            streamUrl.contains("/play/movie.php", ignoreCase = true) ||
                            resolved.streamUrl.contains("mac=", ignoreCase = true) ||
                            resolved.streamUrl.contains("/play/live.php", ignoreCase = true) ||
                            resolved.streamUrl.contains("/play/movie.php", ignoreCase = true)
            
            if (isStalker) {
                val finalResolvedUrl = if (resolved.streamUrl.isNotBlank()) resolved.streamUrl else streamUrl
                val uri = Uri.parse(finalResolvedUrl)
                val macVal = uri.getQueryParameter("mac") ?: ""
                val port = if (uri.port != -1 && uri.port != 80 && uri.port != 443) {
                    ":${uri.port}"
                } else if (finalResolvedUrl.contains(":80/")) {
                    ":80"
                } else {
                    ""
                }
                
                // Present the request as a MAG set-top box
                resolved.userAgent = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
                resolved.cookie = "mac=$macVal; stb_lang=en; timezone=Europe/Kiev"
                resolved.referer = "${uri.scheme}://${uri.host}$port/c/"
                resolved.extraHeaders["X-User-Agent"] = "Model: MAG250; Link: Ethernet"
            }
            
            // The source's own headers are applied after the portal defaults, so they replace any
            // user agent, referer, origin, cookie or authorization that was set before.
            _currentSource.value?.let { active ->
                for ((k, v) in active.headers) {
                    when (k.lowercase()) {
                        "user-agent" -> resolved.userAgent = v
                        "referer" -> resolved.referer = v
                        "origin" -> resolved.origin = v
                        "cookie" -> resolved.cookie = v
                        "authorization" -> resolved.authorization = v
                        else -> resolved.extraHeaders[k] = v
                    }
                }
            }
            val playableUrl = if (resolved.streamUrl.isNotBlank()) resolved.streamUrl else streamUrl
            val canonicalUri = Uri.parse(playableUrl)
            val mediaItemBuilder = MediaItem.Builder().setUri(canonicalUri)
            val lowerUrl = playableUrl.substringBefore('?').substringBefore('#').lowercase()
            val isLiveType = _streamType.value == "live"
            val isMpegTs = playableUrl.contains("extension=ts", ignoreCase = true) || lowerUrl.endsWith(".ts")
            // For live items, every URL that is not MPEG-TS is treated as HLS, whatever its
            // extension; for other items, the extension or a keyword in the path decides.
            val isHlsStyle = !isMpegTs && (isLiveType || lowerUrl.endsWith(".m3u8") || lowerUrl.contains("m3u8") || lowerUrl.contains("hls") || lowerUrl.contains(".json") || lowerUrl.contains("main.php") || lowerUrl.contains("ostora") || lowerUrl.contains("maziika") || lowerUrl.contains("uruk") || lowerUrl.contains("optikl") || lowerUrl.contains("osta"))

            if (isLiveType) {
                // The player may vary its speed between 0.98x and 1.02x to stay at the live
                // offset, without the user hearing a change.
                mediaItemBuilder.setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(C.TIME_UNSET) // Use the media's default live offset
                        .setMinPlaybackSpeed(0.98f)
                        .setMaxPlaybackSpeed(1.02f)
                        .build()
                )
            }

            // Checked in this order: HLS, then TS, then DASH, then MP4 and MKV. Example: a live
            // ".mpd" URL gets the HLS MIME type because the HLS test comes first.
            if (isHlsStyle) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
            } else if (isMpegTs) {
                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP2T)
            } else if (lowerUrl.endsWith(".mpd")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD)
            } else if (lowerUrl.contains("dash")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD)
            } else if (lowerUrl.endsWith(".mp4")) {
                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP4)
            } else if (lowerUrl.endsWith(".mkv")) {
                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MATROSKA)
            }

            val mediaItem = mediaItemBuilder.build()
            val customDataSourceFactory = StreamUrlResolver.createDataSourceFactory(context, resolved)

            // The source type follows the same tests as the MIME type; TS, MP4, MKV and unknown
            // URLs go to a progressive source with CBR seeking turned on. All three types share
            // the load error policy.
            val mediaSource = if (isHlsStyle) {
                HlsMediaSource.Factory(customDataSourceFactory)
                    .setLoadErrorHandlingPolicy(liveLoadErrorPolicy)
                    .createMediaSource(mediaItem)
            } else if (lowerUrl.endsWith(".mpd") || lowerUrl.contains("dash")) {
                DashMediaSource.Factory(customDataSourceFactory)
                    .setLoadErrorHandlingPolicy(liveLoadErrorPolicy)
                    .createMediaSource(mediaItem)
            } else {
                DefaultMediaSourceFactory(context, extractorsFactory)
                    .setDataSourceFactory(customDataSourceFactory)
                    .setLoadErrorHandlingPolicy(liveLoadErrorPolicy)
                    .createMediaSource(mediaItem)
            }

            // Stopping first discards the previous source's buffers before the new source is set.
            player.stop()
            // Live streams reset the position so playback starts at the default live position.
            player.setMediaSource(mediaSource, isLiveType)
            
            // The resume seek runs after the source is set and before prepare, so loading starts
            // at the saved position.
            if (lastSavedPositionMs > 0L && !isLiveType) {
                player.seekTo(lastSavedPositionMs)
            }
            
            player.playWhenReady = true
            player.prepare()
            player.play()
        } catch (e: Throwable) {
            handlePlaybackError(PlaybackException("Failed to initialize media stream: ${e.message}", e, PlaybackException.ERROR_CODE_UNSPECIFIED), sessionId)
        }
    }

    /**
     * Starts a new session and replays currentUrl, which may be the backup, an alternate or a
     * resolved URL; URLs already removed from the alternates queue are not put back.
     */
    fun retry() {
        if (currentUrl.isNotEmpty()) {
            currentSessionId.incrementAndGet()
            mainHandler.removeCallbacksAndMessages(null)
            
            isPlayingBackup = false
            retryCount = 0
            _errorMessage.value = null
            _playbackStatus.value = PlaybackStatus.BUFFERING
            playStreamInternal(currentUrl)
        }
    }

    @JvmOverloads
    fun playEpisode(
        series: StreamItem, 
        seriesDetail: SeriesDetail?, 
        episode: EpisodeItem,
        startPositionMs: Long = 0L,
        seasonNum: Int = 1
    ) {
        // Stored for playNextEpisode, which needs the series and its detail to find the following
        // episode.
        this.currentSeries = series
        this.currentSeriesDetail = seriesDetail
        this.currentEpisode = episode
        
        // No backup URL is passed, so episodes recover only through their alternates and retries.
        // Example content id: series 42, season 2, episode id 7 gives "series_42_s2_ep7".
        play(
            title = "${series.name} - ${episode.title}",
            url = episode.streamUrl,
            additionalAlternates = episode.alternateStreams,
            type = "series",
            startPositionMs = startPositionMs,
            contentId = "series_${series.id}_s${seasonNum}_ep${episode.id}",
            posterUrl = series.streamIcon,
            seriesName = series.name,
            seasonNum = seasonNum,
            episodeNum = episode.episodeNum
        )
    }

    /**
     * Auto-play the next episode in the current season, or the first episode of the
     * next season when the current one has no follow-up. Returns true if it started
     * playing the following episode.
     */
    fun playNextEpisode(): Boolean {
        val series = currentSeries ?: return false
        val detail = currentSeriesDetail ?: return false
        val currentEp = currentEpisodeNum
        val currentSeason = currentSeasonNum

        // Episodes are grouped by season number as a string key, so season 2 is looked up as "2".
        val currentSeasonList = detail.episodes[currentSeason.toString()] ?: emptyList()
        // Takes episode N+1 first, otherwise the first episode in list order with a higher number.
        // Example: with episodes 1, 2 and 4, ending episode 2 plays episode 4.
        val nextEpInSeason = currentSeasonList.firstOrNull { it.episodeNum == currentEp + 1 }
            ?: currentSeasonList.firstOrNull { it.episodeNum > currentEp }
        if (nextEpInSeason != null) {
            Log.i("ExoPlayerManager", "Auto-playing next episode in season: S${currentSeason}E${nextEpInSeason.episodeNum}")
            playEpisode(series, detail, nextEpInSeason, seasonNum = currentSeason)
            return true
        }

        val nextSeason = currentSeason + 1
        val nextSeasonList = detail.episodes[nextSeason.toString()] ?: emptyList()
        // In the next season the lowest episode number is chosen, whatever the list order.
        val firstEpNextSeason = nextSeasonList.minByOrNull { it.episodeNum }
        if (firstEpNextSeason != null) {
            Log.i("ExoPlayerManager", "Auto-playing first episode of next season: S${nextSeason}E${firstEpNextSeason.episodeNum}")
            playEpisode(series, detail, firstEpNextSeason, seasonNum = nextSeason)
            return true
        }
        return false
    }

    fun togglePlayPause() {
        val player = getPlayer()
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
    }

    /**
     * The position flow is set at once, so the UI does not wait up to a second for the next
     * progress tick.
     */
    fun seekTo(positionMs: Long) {
        getPlayer().seekTo(positionMs)
        _currentPosition.value = positionMs
    }

    /**
     * Steps 10 seconds, as set in the player builder.
     */
    fun seekForward() {
        getPlayer().seekForward()
    }

    fun seekBack() {
        getPlayer().seekBack()
    }

    fun setFullScreen(fullScreen: Boolean) {
        _isFullScreen.value = fullScreen
    }

    fun toggleAspectRatio() {
        // Cycles FIT to FILL to ZOOM and back to FIT.
        val next = when (_aspectRatioMode.value) {
            AspectRatioMode.FIT -> AspectRatioMode.FILL
            AspectRatioMode.FILL -> AspectRatioMode.ZOOM
            AspectRatioMode.ZOOM -> AspectRatioMode.FIT
        }
        _aspectRatioMode.value = next
    }

    fun setAspectRatio(mode: AspectRatioMode) {
        _aspectRatioMode.value = mode
    }

    fun toggleMute() {
        val player = getPlayer()
        val nextMuted = !_isMuted.value
        if (nextMuted) {
            // Keeps at least 0.05 so unmuting is always audible. Example: muting at volume 0
            // stores 0.05, and unmuting sets 0.05.
            volumeBeforeMute = _volume.value.coerceAtLeast(0.05f)
            _volume.value = 0f
            player.volume = 0f
        } else {
            val restoredVolume = volumeBeforeMute.coerceIn(0.05f, 1f)
            _volume.value = restoredVolume
            player.volume = restoredVolume
        }
        _isMuted.value = nextMuted
    }

    fun setVolume(volume: Float) {
        val normalized = volume.coerceIn(0f, 1f)
        _volume.value = normalized
        getPlayer().volume = normalized
        // Any level at or below 0.001 counts as muted, so dragging to zero shows the mute state
        // without calling toggleMute.
        _isMuted.value = normalized <= 0.001f
        if (normalized > 0.001f) {
            volumeBeforeMute = normalized
        }
    }

    /**
     * Ends the current item but keeps the player instance. Content id, sources and currentUrl are
     * not cleared, so retry can still replay the last URL.
     */
    fun stop() {
        persistCurrentProgress()
        currentSessionId.incrementAndGet()
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacks(stallWatchdogRunnable)
        stopProgressTracking()
        // Clearing the media items after stopping leaves the player with nothing to resume on a
        // later play().
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        _playbackStatus.value = PlaybackStatus.IDLE
        _isFullScreen.value = false
        _currentTitle.value = ""
        _errorMessage.value = null
        retryCount = 0
    }

    /**
     * Frees the player's decoders and resources. Later calls rebuild it through getPlayer, since
     * the singleton itself stays.
     */
    fun release() {
        persistCurrentProgress()
        currentSessionId.incrementAndGet()
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacks(stallWatchdogRunnable)
        stopProgressTracking()
        exoPlayer?.release()
        exoPlayer = null
        _playbackStatus.value = PlaybackStatus.IDLE
        _isFullScreen.value = false
    }
}
