/*
 * Drives fullscreen playback as a Compose overlay on top of the manager's player. State comes from
 * ExoPlayerManager and LiveTvViewModel flows, and local flags decide which overlay shows:
 * controls, unlock pill, error panel, drawers or dialogs. User actions go back to the manager
 * through calls such as seekBack, selectSource or playEpisode. A counter that every interaction
 * bumps restarts the 4 s hide timer, and focus follows the same flags so remote keys reach the
 * right element. The drawers and dialogs are emitted after the main Box, each behind its own
 * boolean.
 */
package iraq.max.pro.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Tune
import androidx.media3.common.C
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SeasonInfo
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.model.isChannelInCategory
import iraq.max.pro.player.AspectRatioMode
import iraq.max.pro.player.ExoPlayerManager
import iraq.max.pro.player.PlaybackStatus
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SurfaceDark
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.viewmodel.LiveTvViewModel
import kotlinx.coroutines.delay

/**
 * The fullscreen player: media3's PlayerView for the manager's player, with a tap to show or hide
 * the controls, a long press for 2x until release, play/pause, previous/next (10 s seeks on
 * seekable media, else the adjacent channel), the seek bar, the sources dialog with each source's
 * health and retry on error, the aspect ratio, the choices (quality, audio, subtitles, speed),
 * mute and a screen lock that only its pill undoes. A remote's D-pad shows the controls and
 * seeks. Back stops playback and leaves fullscreen.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerViewContainer(playerManager: ExoPlayerManager, liveTvViewModel: LiveTvViewModel) {
    // Each collected State recomposes the player when its flow emits. Callbacks read `.value` when
    // they run, so a click always sees the latest status, seekability or channel list rather than
    // the value from when the lambda was built.
    val playbackStatus = playerManager.playbackStatus.collectAsState()
    val currentTitle = playerManager.currentTitle.collectAsState()
    val isSeekable = playerManager.isSeekable.collectAsState()
    val position = playerManager.currentPosition.collectAsState()
    val duration = playerManager.duration.collectAsState()
    val errorMessage = playerManager.errorMessage.collectAsState()
    val is2x = playerManager.isTemporary2xActive.collectAsState()
    val sources = playerManager.availableSources.collectAsState()
    val currentSource = playerManager.currentSource.collectAsState()
    val healthMap = playerManager.sourceHealthMap.collectAsState()
    // The channels and categories come from the view model, not the manager. They feed the
    // previous/next channel step and the channel drawer.
    val channels = liveTvViewModel.allChannels.collectAsState()
    val categories = liveTvViewModel.categories.collectAsState()
    val streamType = playerManager.streamType.collectAsState()
    val aspectRatioMode = playerManager.aspectRatioMode.collectAsState()
    val isMuted = playerManager.isMuted.collectAsState()

    // Starts true, so the controls appear on entry and the hide countdown starts immediately.
    val showControls = remember { mutableStateOf(true) }
    // Only the changes of this counter matter, never its value. Bumping it changes a
    // LaunchedEffect key, which cancels the pending delay and starts a new 4 s one.
    val controlsInteraction = remember { mutableIntStateOf(0) }
    val showSourcesDialog = remember { mutableStateOf(false) }
    val showChoicesDialog = remember { mutableStateOf(false) }
    val showChannelDrawer = remember { mutableStateOf(false) }
    val showEpisodesDrawer = remember { mutableStateOf(false) }
    // The lock and the pill work as a pair: the pill is drawn only while both are true. While
    // locked, the first D-pad key sets the pill (see the key handler) instead of showing the
    // controls.
    val isScreenLocked = remember { mutableStateOf(false) }
    val showUnlockPill = remember { mutableStateOf(false) }

    // Back both stops the player and leaves fullscreen. MainScreen composes this player only while
    // isFullScreen is true, so the whole overlay goes away with it.
    BackHandler {
        playerManager.stop()
        playerManager.setFullScreen(false)
    }

    // The controls hide again 4 s after the last interaction.
    LaunchedEffect(showControls.value, controlsInteraction.intValue) {
        // If the controls are hidden some other way, the effect restarts with false and does
        // nothing. Any interaction mid-delay restarts the countdown: pressing mute 3 s after the
        // controls appear keeps them until 7 s.
        if (showControls.value) {
            delay(4_000)
            showControls.value = false
        }
    }

    // One listener is shared by the previous/next buttons and the channel drawer, so both play
    // channels the same way.
    val selectChannel = ChannelSelectListener(playerManager::playChannel, playerManager, showChannelDrawer)

    // Focus stays in the player while it is fullscreen: on the controls while they show, else on
    // the player itself, so a remote's keys reach it.
    val playerFocus = remember { FocusRequester() }
    val controlsFocus = remember { FocusRequester() }
    val unlockFocus = remember { FocusRequester() }
    // Priority is controls first, then the pill (only when locked and shown), then the Box itself.
    // isScreenLocked is not a key, so locking relies on the lock button also setting showControls
    // to false, which reruns this effect.
    LaunchedEffect(showControls.value, showUnlockPill.value) {
        when {
            showControls.value -> controlsFocus
            isScreenLocked.value && showUnlockPill.value -> unlockFocus
            else -> playerFocus
        }.requestFocus()
    }

    // The Box holds playerFocus and cancels any focus exit, so D-pad moves at the edge of the
    // controls stay inside the player. Its onKeyEvent also sees keys that focused child buttons do
    // not consume.
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("player")
            .focusRequester(playerFocus)
            .focusProperties { exit = { FocusRequester.Cancel } }
            .onKeyEvent { event ->
                // A D-pad key shows hidden controls (the unlock pill while locked), and left/right
                // also seek media that can seek. While they show, the keys move focus among them.
                if (event.type != KeyEventType.KeyDown || event.key !in remoteKeys) return@onKeyEvent false
                // Every remote key-down counts as interaction, even while the controls already
                // show, so navigating among the buttons keeps them from hiding.
                controlsInteraction.intValue++
                if (showControls.value || (isScreenLocked.value && showUnlockPill.value)) return@onKeyEvent false
                // While locked, a key only reveals the pill and is consumed. Nothing seeks and the
                // controls stay hidden.
                if (isScreenLocked.value) {
                    showUnlockPill.value = true
                    return@onKeyEvent true
                }
                // Up, down, center and Enter only show the controls. Left and right also seek when
                // the media is seekable. For example, Right on a live channel just shows the
                // controls, while on seekable media it seeks forward and then shows them.
                if (isSeekable.value && event.key == Key.DirectionLeft) playerManager.seekBack()
                if (isSeekable.value && event.key == Key.DirectionRight) playerManager.seekForward()
                showControls.value = true
                true
            }
            .focusable()
            .pointerInput(Unit) {
                // All three handlers belong to one detectTapGestures call, so a press that becomes
                // a long press does not also fire onTap. Hooking the reset to onPress ties it to
                // the end of that same press.
                detectTapGestures(
                    onTap = TapToggleControls(isScreenLocked, showUnlockPill, showChannelDrawer, showEpisodesDrawer, showControls, controlsInteraction),
                    onLongPress = SpeedBoostOnLongPress(playerManager, isScreenLocked, playbackStatus),
                    onPress = { resetSpeedOnRelease(playerManager, it) }
                )
            }
    ) {
        // The view is created once with media3's built-in controller off, because this Compose
        // overlay replaces it. The update block reruns when aspectRatioMode changes and rebinds
        // the player each time.
        AndroidView(
            factory = { context -> PlayerView(context).apply { useController = false } },
            update = {
                it.player = playerManager.getPlayer()
                it.resizeMode = when (aspectRatioMode.value) {
                    // The three modes map one-to-one onto media3 resize modes: FIT letterboxes,
                    // FILL stretches to the frame, and ZOOM crops to fill.
                    AspectRatioMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    AspectRatioMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    AspectRatioMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            },
            onRelease = DetachPlayerView,
            modifier = Modifier.fillMaxSize()
        )

        // The badge follows the manager's temporary-boost flag only, not the speed chosen in the
        // choices dialog.
        if (is2x.value) {
            Row(Modifier.align(Alignment.TopCenter).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(22.dp, 14.dp), onDraw = GoldChevronsPainter)
                Text(" 2x", color = AccentGold, fontWeight = FontWeight.Bold)
            }
        }

        // Copying the message to a local lets the null check smart-cast. The panel needs both
        // ERROR status and a non-null message, so an error without a message shows no retry
        // button.
        val error = errorMessage.value
        if (playbackStatus.value == PlaybackStatus.ERROR && error != null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error, color = TextPrimary)
                Button(onClick = RetryPlayback(playerManager), colors = ButtonDefaults.buttonColors(containerColor = AccentGold)) {
                    Text("إعادة المحاولة", color = Color.Black)
                }
            }
        }

        // The pill's click clears both lock flags and shows the controls. The focus effect then
        // moves focus to play/pause.
        if (isScreenLocked.value && showUnlockPill.value) {
            Button(
                onClick = { isScreenLocked.value = false; showUnlockPill.value = false; showControls.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = AccentGold),
                modifier = Modifier.align(Alignment.Center).focusRequester(unlockFocus)
            ) {
                Icon(Icons.Default.LockOpen, contentDescription = null, tint = Color.Black)
                Text(" فتح القفل", color = Color.Black)
            }
        }

        // The overlay is drawn after the video, badge, error panel and pill, so it sits above them
        // and dims the picture at 35 % black.
        if (showControls.value) {
            Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(currentTitle.value, color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).testTag("player_title"))
                    // The channel list button appears only when streamType is "live". The episodes
                    // button appears only for "series" once the manager holds a series detail.
                    if (streamType.value == "live") IconButton(onClick = { showChannelDrawer.value = true }) {
                        Icon(IconsaxIcons.channelList, contentDescription = "القنوات", tint = TextPrimary)
                    }
                    if (streamType.value == "series" && playerManager.currentSeriesDetail != null) IconButton(onClick = { showEpisodesDrawer.value = true }) {
                        Icon(IconsaxIcons.series, contentDescription = "الحلقات", tint = TextPrimary)
                    }
                    IconButton(onClick = { playerManager.toggleAspectRatio(); controlsInteraction.intValue++ }) {
                        Icon(IconsaxIcons.aspectRatio, contentDescription = "أبعاد الصورة", tint = TextPrimary)
                    }
                    IconButton(onClick = { showChoicesDialog.value = true; controlsInteraction.intValue++ }) {
                        Icon(Icons.Default.Tune, contentDescription = "الخيارات", tint = TextPrimary)
                    }
                    IconButton(onClick = { playerManager.toggleMute(); controlsInteraction.intValue++ }) {
                        Icon(if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "كتم الصوت", tint = TextPrimary)
                    }
                    // Locking hides the controls without bumping the counter. The hide effect then
                    // restarts with false and stays idle until the pill unlocks.
                    IconButton(onClick = { isScreenLocked.value = true; showControls.value = false }) {
                        Icon(Icons.Default.Lock, contentDescription = "قفل الشاشة", tint = TextPrimary)
                    }
                    IconButton(onClick = OpenSourcesDialog(showSourcesDialog, controlsInteraction), content = ComposableSingletons.PlayerViewContainer.checkConnectionIcon)
                    IconButton(onClick = { playerManager.stop(); playerManager.setFullScreen(false) }, content = ComposableSingletons.PlayerViewContainer.closePlayerIcon)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // On seekable media previous seeks back. Otherwise it steps through
                    // channels.value in the -1 direction, starting from the current title.
                    IconButton(onClick = {
                        if (isSeekable.value) playerManager.seekBack()
                        else playAdjacentChannel(channels.value, playerManager, selectChannel, currentTitle, controlsInteraction, -1)
                    }) { PreviousIcon(isSeekable) }
                    // Play/pause carries controlsFocus, so every time the controls appear the
                    // remote's focus lands on it.
                    IconButton(onClick = TogglePlayPauseAction(playerManager, controlsInteraction), modifier = Modifier.focusRequester(controlsFocus)) { PlayPauseIcon(playbackStatus) }
                    IconButton(onClick = NextAction(playerManager, isSeekable, channels.value, selectChannel, currentTitle, controlsInteraction)) { NextIcon(isSeekable) }
                }
                // The slider needs seekable media with a positive duration. Otherwise a 1 dp box
                // stands in, so SpaceBetween still places the transport row in the middle. The
                // position is clamped into range: a position of 125000 against a duration of
                // 120000 puts the thumb at the end.
                if (isSeekable.value && duration.value > 0) {
                    Slider(
                        value = position.value.coerceIn(0L, duration.value).toFloat(),
                        onValueChange = SeekChangeHandler(true, playerManager, controlsInteraction),
                        valueRange = 0f..duration.value.toFloat()
                    )
                } else {
                    Box(Modifier.size(1.dp))
                }
            }
        }
    }

    // The drawers and dialogs are emitted outside the Box. Each opens in its own dialog window
    // above the player.
    if (showChannelDrawer.value) ChannelDrawer(categories.value, channels.value, currentTitle.value, selectChannel, CloseChannelDrawer(showChannelDrawer))

    // These are plain properties read at each recomposition, not collected flows. The episode
    // drawer composes only when both are non-null.
    val series = playerManager.currentSeries
    val detail = playerManager.currentSeriesDetail
    if (showEpisodesDrawer.value && series != null && detail != null) EpisodeDrawer(playerManager, series, detail, showEpisodesDrawer)

    if (showChoicesDialog.value) ChoicesDialog(playerManager) { showChoicesDialog.value = false }

    if (showSourcesDialog.value) {
        // Because this effect sits inside the if, it leaves composition when the dialog closes.
        // Each reopening therefore probes again and refreshes the health map shown in the rows.
        LaunchedEffect(Unit) { playerManager.probeSourcesHealthAsync() }
        Dialog(onDismissRequest = { showSourcesDialog.value = false }) {
            Column(Modifier.fillMaxWidth().background(SurfaceDark, RoundedCornerShape(16.dp)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("مصادر البث", color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = { showSourcesDialog.value = false }, content = ComposableSingletons.PlayerViewContainer.closeSourcesIcon)
                }
                LazyColumn(
                    Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = SourcesLazyColumnContent(
                        sources.value, currentSource.value, healthMap.value,
                        { playerManager.selectSource(it) }, { showSourcesDialog.value = false }
                    )
                )
            }
        }
    }
}

/** The qualities (with automatic), audio tracks, subtitles (with off) and speeds; a choice applies at once. */
@Composable
private fun ChoicesDialog(playerManager: ExoPlayerManager, onClose: () -> Unit) {
    // The isSelected flags and speed come from the manager's flows. A choice calls the manager and
    // leaves the dialog open, and the check marks move when the flows emit.
    val qualities by playerManager.availableQualities.collectAsState()
    val audioTracks by playerManager.audioTracks.collectAsState()
    val subtitleTracks by playerManager.subtitleTracks.collectAsState()
    val speed by playerManager.playbackSpeed.collectAsState()
    Dialog(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().background(SurfaceDark, RoundedCornerShape(16.dp)).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("الخيارات", color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose, content = ComposableSingletons.PlayerViewContainer.closeChoicesIcon)
            }
            // weight(1f, fill = false) lets the list shrink to its content but never push the Done
            // button out of the dialog.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                item { ChoiceHeader("الجودة") }
                items(qualities.size) { i -> Choice(qualities[i].label, qualities[i].isSelected) { playerManager.selectQuality(qualities[i]) } }
                item { ChoiceHeader("الصوت") }
                items(audioTracks.size) { i -> Choice(audioTracks[i].name, audioTracks[i].isSelected) { playerManager.selectTrack(audioTracks[i], C.TRACK_TYPE_AUDIO) } }
                item { ChoiceHeader("الترجمة") }
                // The "off" row is checked exactly when no subtitle track is selected, so an empty
                // subtitle list still shows it checked.
                item { Choice("إيقاف", subtitleTracks.none { it.isSelected }) { playerManager.disableSubtitles() } }
                items(subtitleTracks.size) { i -> Choice(subtitleTracks[i].name, subtitleTracks[i].isSelected) { playerManager.selectTrack(subtitleTracks[i], C.TRACK_TYPE_TEXT) } }
                item { ChoiceHeader("السرعة") }
                // The speed is matched by float equality against the fixed list. A speed outside
                // it, such as 1.1, leaves no row checked.
                items(speeds.size) { i -> Choice("${speeds[i]}x", speed == speeds[i]) { playerManager.setSpeed(speeds[i]) } }
            }
            Button(onClick = onClose, colors = ButtonDefaults.buttonColors(containerColor = PrimaryRed), modifier = Modifier.align(Alignment.End), content = ComposableSingletons.PlayerViewContainer.doneLabel)
        }
    }
}

/**
 * The speeds offered in the choices dialog, in the order they are listed.
 */
private val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

@Composable
private fun ChoiceHeader(title: String) = Text(title, color = AccentGold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))

/**
 * A selected row shows a leading check mark and the gold colour. The whole width is clickable,
 * with padding inside the click area.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) = Text(
    if (selected) "✓ $label" else label, color = if (selected) AccentGold else TextPrimary,
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(10.dp)
)

/**
 * Only these keys wake or seek the player. Any other key, Back included, returns false from the
 * handler and passes on.
 */
private val remoteKeys = setOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter)

/** Categories on one side and their channels on the other; choosing a channel plays it and closes the drawer. */
@Composable
private fun ChannelDrawer(
    categories: List<PlaylistCategory>,
    allChannels: List<StreamItem>,
    currentTitle: String,
    onChannelSelect: (StreamItem) -> Unit,
    onClose: () -> Unit
) {
    // The initial values are remembered once. localChannels starts as the list passed in when the
    // drawer opens, and later changes to allChannels reach it only when a row sets it again.
    val selectedAll = remember { mutableStateOf("all") }
    val selected = remember { mutableStateOf<String?>("all") }
    val localChannels = remember { mutableStateOf(allChannels) }
    val categoryFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    val allRow = CategoryFocusItem(selectedAll, {
        selected.value = "all"
        localChannels.value = allChannels
    }, categoryFocus, onClose, channelFocus, localChannels)
    Dialog(onDismissRequest = onClose) {
        Row(Modifier.fillMaxWidth().heightIn(max = 480.dp).background(SurfaceDark, RoundedCornerShape(16.dp)).padding(8.dp)) {
            LazyColumn(Modifier.weight(1f)) {
                item { with(allRow) { Content() } }
                items(categories.size) { index ->
                    CategoryRow(index, categories, selected, localChannels, { cat ->
                        selectedAll.value = cat.categoryId
                        // A category click filters the full list through isChannelInCategory. A
                        // category matching 12 channels shows those 12 on the right.
                        localChannels.value = allChannels.filter { isChannelInCategory(it, cat, cat.categoryId) }
                    }, channelFocus, onClose)
                }
            }
            // Reading localChannels here makes the right column recompose whenever a category row
            // replaces the list.
            val rows = localChannels.value
            val channelRow = ChannelListItem(rows, currentTitle, channelFocus, onChannelSelect, categoryFocus, onClose)
            LazyColumn(Modifier.weight(1.4f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(rows.size, itemContent = channelRow)
            }
        }
    }
}

/** The seasons of the playing series and the chosen season's episodes; choosing one plays it in its season. */
@Composable
private fun EpisodeDrawer(playerManager: ExoPlayerManager, series: StreamItem, detail: SeriesDetail, show: MutableState<Boolean>) {
    // Without a seasons list, the seasons are derived from the episode map keys that parse as
    // integers. For example, keys "1", "2" and "x" give seasons 1 and 2.
    val seasons = detail.seasons.ifEmpty { detail.episodes.keys.mapNotNull { it.toIntOrNull() }.map { SeasonInfo(seasonNumber = it) } }
    // The drawer starts on the currently playing season if above 0, else the first listed season,
    // else 1.
    val selectedSeason = remember { mutableStateOf(playerManager.currentSeasonNum.takeIf { it > 0 } ?: seasons.firstOrNull()?.seasonNumber ?: 1) }
    // Episodes are keyed by the season number as text. A season with no entry shows an empty list.
    val episodes = detail.episodes[selectedSeason.value.toString()].orEmpty()
    // Choosing an episode plays it from position 0 in the season selected in the drawer, not
    // necessarily the one playing now.
    val onSelect = EpisodeSelectListener({ playerManager.playEpisode(series, detail, it, 0L, selectedSeason.value) }, series, detail, playerManager, show)
    val seasonItem = SeasonItemContent(seasons, selectedSeason)
    Dialog(onDismissRequest = CloseEpisodesDrawer(show)) {
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).background(SurfaceDark, RoundedCornerShape(16.dp)).padding(8.dp)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(seasons.size, key = SeasonItemKey(SeasonNumberSelector, seasons)) { index -> seasonItem(this, index) }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(episodes.size, key = EpisodeIndexedItemKey(EpisodeItemKey, episodes)) { index ->
                    val episode = episodes[index]
                    Text(
                        "${episode.episodeNum}. ${episode.title}", color = TextPrimary,
                        modifier = Modifier.fillMaxWidth().clickable(onClick = EpisodeSelectAction(onSelect, episode)).padding(10.dp)
                    )
                }
            }
        }
    }
}
