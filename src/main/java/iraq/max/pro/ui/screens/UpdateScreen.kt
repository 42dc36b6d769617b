/*
 * Shows a full-screen mandatory update prompt driven by the AppUpdater's observable state. It
 * pairs a pulsing background glow with a vertical stack: logo, badge, installed and remote
 * version, optional changelog, download progress, error box and one action button. The updater's
 * progress and updateInfo flows feed every part of the screen. Three effects make it run with no
 * user input: a download is started on entry, install fires when the state reaches READY, and
 * focus is forced onto the button for remote-control navigation. The button's click and key
 * handlers map each state to the same action.
 */
package iraq.max.pro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.update.AppUpdater
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.PrimaryRedDark
import iraq.max.pro.ui.theme.TextSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import iraq.max.pro.R

/**
 * Renders the update screen for the given updater. Every visible section and both handlers read
 * the same progress snapshot, so one state change from the updater redraws all of them together.
 */
@Composable
fun UpdateScreen(
    updater: AppUpdater,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null
) {
    // Both flows are collected into Compose state, so each emission from the updater recomposes
    // this function and re-evaluates every state check below.
    val progress by updater.progress.collectAsState()
    val updateInfo by updater.updateInfo.collectAsState()
    // The installed name and code are read once and cached across recompositions, because the
    // running app's version does not change while this screen is shown.
    val installedName = remember { updater.installedVersionName() }
    val installedCode = remember { updater.installedVersionCode() }

    // اعتراض زر الرجوع (BACK) لمنع المستخدم من الخروج من شاشة التحديث الإجباري
    BackHandler(enabled = true) {
    }

    // This effect is keyed on the state, so it restarts on every state change and acts only on
    // READY. Install therefore starts by itself once a download finishes, without a button press.
    // If the screen opens while the state is already READY, the first run installs at once.
    LaunchedEffect(progress.state) {
        if (progress.state == AppUpdater.State.READY) {
            updater.triggerInstall()
        }
    }

    // This effect is keyed on Unit, so it runs once, when the screen first enters composition, and
    // reads only the state at that moment. From IDLE, AVAILABLE or CHECKING it starts a download
    // right away. DOWNLOADING, READY and ERROR are left to the other effect or to the button.
    LaunchedEffect(Unit) {
        if (progress.state == AppUpdater.State.IDLE ||
            progress.state == AppUpdater.State.AVAILABLE ||
            progress.state == AppUpdater.State.CHECKING
        ) {
            updater.retryDownload()
        }
    }

    // متطلب فوكس صارم في التلفاز لمنع تجاوز الأزرار
    val focusRequester = remember { FocusRequester() }
    // The 250 ms wait lets the first layout pass attach the requester to the button before focus
    // is requested. The catch stops the screen from crashing if the requester still has no target,
    // because requestFocus throws in that case.
    LaunchedEffect(Unit) {
        delay(250)
        try {
            focusRequester.requestFocus()
        } catch (_: Exception) {}
    }

    // A root layer that fills the screen with a dark vertical gradient and centres its children.
    // This lets the glow and the content column overlap at the centre.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF06070B),
                        Color(0xFF0F121C),
                        Color(0xFF080910)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // ── توهج ضوئي نابض خلف المحتوى ──
        val infiniteTransition = rememberInfiniteTransition(label = "pulse")
        // The scale eases from 0.75 to 1.05 over 2200 ms, then reverses, so one full pulse takes
        // 4400 ms. Applied to the 480 dp circle below, the glow swings between about 360 dp and
        // 504 dp.
        val pulseScale by infiniteTransition.animateFloat(
            initialValue = 0.75f,
            targetValue = 1.05f,
            animationSpec = infiniteRepeatable(
                animation = tween(2200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "glowScale"
        )

        // Declared before the column, so it is drawn underneath the content. The radial gradient
        // fades to transparent at the edge, so the circle shows as a soft glow and not as a hard
        // disc.
        Box(
            modifier = Modifier
                .size(480.dp)
                .scale(pulseScale)
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            PrimaryRed.copy(alpha = 0.25f),
                            Color(0xFF7A0910).copy(alpha = 0.12f),
                            Color.Transparent
                        )
                    )
                )
        )

        // The column scrolls vertically, so on short screens the content stays reachable and the
        // action button is never cut off, even when the changelog is long.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 28.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // ── [ 1 ] شعار المنصة البريميومية بأسلوب أنيق ──────────────────
            Box(
                modifier = Modifier
                    .size(95.dp)
                    .shadow(24.dp, RoundedCornerShape(26.dp), ambientColor = PrimaryRed.copy(alpha = 0.6f))
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color(0xFF141824))
                    .border(
                        width = 2.dp,
                        brush = Brush.linearGradient(colors = listOf(PrimaryRed, AccentGold, Color(0xFF2E354B))),
                        shape = RoundedCornerShape(26.dp)
                    )
                    .padding(14.dp),
                contentAlignment = Alignment.Center
            ) {
                // The logo fills the padded, clipped 95 dp frame, so its visible size is the frame
                // minus 14 dp of padding on each side.
                Image(
                    painter = painterResource(R.drawable.app_logo),
                    contentDescription = "IRAQ MAX PRO Logo",
                    modifier = Modifier.fillMaxSize()
                )
            }

            Spacer(Modifier.height(16.dp))

            // ── [ 2 ] هوية المنصة واسمها ───────────────────────────────────
            Text(
                text = "عراق ماكس برو",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "IRAQ MAX PRO",
                color = PrimaryRed,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp
            )

            Spacer(Modifier.height(10.dp))

            // شارة التحديث الإجباري (Force Update Badge)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(PrimaryRed.copy(alpha = 0.22f))
                    .border(1.2.dp, PrimaryRed.copy(alpha = 0.8f), RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(AccentGold)
                )
                Text(
                    text = "تحديث رسمي إجباري وهام",
                    color = AccentGold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(12.dp))

            // ── [ 3 ] الرسالة الترويجية للإصدار الجديد ──────────────────────
            Text(
                text = "يتوفر إصدار جديد يتضمن ترقية شاملة لخوادم البث المباشر، جلب محتوى الأفلام والمسلسلات، واستقراراً فائقاً لجميع الأجهزة.",
                color = Color(0xFFCBD5E1),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
                modifier = Modifier.widthIn(max = 460.dp)
            )

            Spacer(Modifier.height(20.dp))

            // ── [ 4 ] بطاقة عرض المقارنة التقنية للإصدارات ────────────────────
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 480.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF131724),
                border = BorderStroke(1.dp, Color(0xFF262E44))
            ) {
                // SpaceBetween pushes the installed version to one edge and the new version to the
                // other, with the arrow between them. The arrow is auto-mirrored, so in a
                // right-to-left layout it still points from the old version to the new one.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // الإصدار الحالي المسجل
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "الإصدار الحالي",
                            color = Color(0xFF94A3B8),
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(3.dp))
                        // Built from the cached installed values, for example name 2.1 and code 21
                        // give "2.1 (كود 21)".
                        Text(
                            text = "$installedName (كود $installedCode)",
                            color = TextSecondary,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        tint = AccentGold,
                        modifier = Modifier.size(20.dp)
                    )

                    // رقم وإصدار التحديث الجديد
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "الإصدار الجديد",
                            color = AccentGold,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(3.dp))
                        // Each missing remote field falls back to an empty string. While
                        // updateInfo is still null, the text renders only the parentheses and the
                        // label. It fills in once the flow emits info.
                        Text(
                            text = "${updateInfo?.remoteVersionName ?: ""} (كود ${updateInfo?.remoteVersionCode ?: ""})",
                            color = PrimaryRed,
                            fontSize = 15.5.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }

            // سرد مميزات التحديث (Changelog) إن وُجد
            if (!updateInfo?.changelog.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 480.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF131724),
                    border = BorderStroke(1.dp, Color(0xFF262E44))
                ) {
                    Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(
                                Icons.Filled.Star,
                                contentDescription = null,
                                tint = AccentGold,
                                modifier = Modifier.size(15.dp)
                            )
                            Text(
                                text = "ما الجديد في هذا الإصدار:",
                                color = Color.White,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // The surrounding check is false when updateInfo is null and when the
                        // changelog is null or blank. So this block is reached only with a
                        // non-null updateInfo that has non-blank changelog text.
                        Text(
                            text = updateInfo!!.changelog,
                            color = Color(0xFFCBD5E1),
                            fontSize = 12.sp,
                            lineHeight = 19.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // ── [ 5 ] شريط تقدم التنزيل ─────────────────────────────────────
            if (progress.state == AppUpdater.State.DOWNLOADING) {
                // This whole progress block exists only while downloading. Once the state leaves
                // DOWNLOADING, the bar and its size text disappear together.
                Column(
                    modifier = Modifier.fillMaxWidth().widthIn(max = 480.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "جاري تنزيل ملف التحديث...",
                            color = TextSecondary,
                            fontSize = 12.sp
                        )
                        Text(
                            text = "${progress.percent}%",
                            color = AccentGold,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The percent is mapped to the indicator's 0 to 1 range, for example 42
                    // becomes 0.42. It is passed as a lambda, so the bar reads the value when it
                    // draws.
                    LinearProgressIndicator(
                        progress = { progress.percent / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(9.dp)
                            .clip(RoundedCornerShape(5.dp)),
                        color = PrimaryRed,
                        trackColor = Color(0xFF22283A)
                    )
                    // The size line appears only after some data has arrived. With a known total
                    // it shows both figures, for example 12.3 of 45.0. With totalMb at zero or
                    // below, the size is treated as unknown and only the downloaded amount is
                    // shown, to one decimal place.
                    if (progress.downloadedMb > 0f) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = if (progress.totalMb > 0f) String.format("%.1f ميغابايت / %.1f ميغابايت", progress.downloadedMb, progress.totalMb)
                                else String.format("%.1f ميغابايت تم تحميلها", progress.downloadedMb),
                            color = Color(0xFF94A3B8),
                            fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.End)
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // ── [ 6 ] معالج رسائل الخطأ الفنية ─────────────────────────────
            if (progress.state == AppUpdater.State.ERROR && progress.errorMessage != null) {
                // Shown only when the state is ERROR and a message is present. That pairing is
                // what makes the forced unwrap of errorMessage inside reachable only with a
                // non-null value.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 480.dp)
                        .padding(bottom = 14.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PrimaryRed.copy(alpha = 0.14f),
                    border = BorderStroke(1.dp, PrimaryRed.copy(alpha = 0.6f))
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Warning, contentDescription = null, tint = PrimaryRed, modifier = Modifier.size(20.dp))
                        Text(
                            text = progress.errorMessage!!,
                            color = Color(0xFFFFB4AB),
                            fontSize = 12.5.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }

            // ── [ 7 ] زر الإجراء الأساسي ⚡ ────────────────────────────────
            val scope = rememberCoroutineScope()
            // One interaction source is shared by the focusable modifier and the Button. Focus
            // tracked from it drives the scale, the gold border and the darker container colour
            // together.
            val interactionSource = remember { MutableInteractionSource() }
            val isFocused by interactionSource.collectIsFocusedAsState()
            // When focused, the button grows to 1.03 times its size and animates back to 1 when
            // focus leaves. This gives a visible focus cue on a remote-driven screen.
            val buttonScale by animateFloatAsState(
                targetValue = if (isFocused) 1.03f else 1f,
                label = "btnScale"
            )

            // The two busy states show a spinner instead of an icon. Both handlers also ignore
            // presses while in these states.
            val isActionLoading = progress.state == AppUpdater.State.CHECKING || progress.state == AppUpdater.State.DOWNLOADING
            // The label follows the state. DOWNLOADING repeats the live percent, for example
            // "(42%)". IDLE, AVAILABLE and any other state fall through to the start-download
            // text.
            val buttonText = when (progress.state) {
                AppUpdater.State.CHECKING -> "جاري فحص ملفات التحديث..."
                AppUpdater.State.DOWNLOADING -> "جاري التنزيل... (${progress.percent}%)"
                AppUpdater.State.READY -> "تثبيت التحديث الآن"
                AppUpdater.State.ERROR -> "إعادة محاولة التنزيل"
                else -> "بدء تنزيل وتثبيت التحديث الآن"
            }

            // READY installs, while ERROR and every other idle state start a new download in a
            // coroutine tied to this composition. Presses during DOWNLOADING or CHECKING do
            // nothing, so repeated presses cannot start a second download while one is running.
            Button(
                onClick = {
                    when (progress.state) {
                        AppUpdater.State.READY -> updater.triggerInstall()
                        AppUpdater.State.ERROR -> scope.launch { updater.retryDownload() }
                        AppUpdater.State.DOWNLOADING, AppUpdater.State.CHECKING -> {}
                        else -> scope.launch { updater.retryDownload() }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 480.dp)
                    .height(54.dp)
                    .scale(buttonScale)
                    .border(
                        width = if (isFocused) 2.5.dp else 0.dp,
                        color = if (isFocused) AccentGold else Color.Transparent,
                        shape = RoundedCornerShape(16.dp)
                    )
                    // فرض الفوكس الصارم على الزر
                    .focusRequester(focusRequester)
                    .focusable(interactionSource = interactionSource)
                    .onKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)) {
                            // Only KeyDown of the centre, Enter or numpad Enter keys acts, so one
                            // press fires once and not again on KeyUp. The state dispatch matches
                            // onClick exactly, so a remote gets the same behaviour as a touch.
                            when (progress.state) {
                                AppUpdater.State.READY -> updater.triggerInstall()
                                AppUpdater.State.ERROR -> scope.launch { updater.retryDownload() }
                                AppUpdater.State.DOWNLOADING, AppUpdater.State.CHECKING -> {}
                                else -> scope.launch { updater.retryDownload() }
                            }
                            // Returning true marks the key as handled so it is not passed further
                            // up. Every other key returns false and keeps its normal handling,
                            // such as moving focus.
                            true
                        } else {
                            false
                        }
                    },
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isFocused) PrimaryRedDark else PrimaryRed
                ),
                interactionSource = interactionSource
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The spinner and the icon share the same 10 dp gap before the label, so the
                    // text keeps its position when the state switches between busy and idle.
                    if (isActionLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                    } else {
                        // A check mark means ready to install and a refresh arrow means retry
                        // after an error. Every other non-busy state shows the download icon.
                        val icon = when (progress.state) {
                            AppUpdater.State.READY -> Icons.Filled.CheckCircle
                            AppUpdater.State.ERROR -> Icons.Filled.Refresh
                            else -> Icons.Filled.Download
                        }
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(22.dp)
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    Text(
                        text = buttonText,
                        color = Color.White,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
