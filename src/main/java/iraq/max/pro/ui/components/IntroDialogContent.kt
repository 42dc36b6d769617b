/*
 * Renders the body of a dialog that promotes a channel and lets the user join it or put it off, by
 * touch or by remote and keyboard keys. IntroDialogContent lays out an optional close icon, a hero
 * graphic, a badge, two texts and two buttons. The JOIN button sends both its click and its key
 * handler to openTelegramChannelAndUnlock, which may open the link, then writes two preference
 * flags and calls onSubscribed. The close icon and the later button only call onDismiss. Both key
 * handlers use canHandleDialogKeyAction and activationKeys, so only a key-down of a centre or
 * enter key acts. The caller supplies the focus requester, the opened-channel state and the
 * preferences.
 */
package iraq.max.pro.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.GlassBorder
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.SurfaceDark
import iraq.max.pro.ui.theme.TextPrimary
import iraq.max.pro.ui.theme.TextSecondary
import androidx.compose.material3.Icon

/**
 * The styled "Join our Telegram channel" promo inside a Card.
 *
 * Layout:
 *  - Small X close button at top-right (only when the dialog can be
 *    dismissed without subscribing).
 *  - Hero icon with a red radial gradient, gold border + Telegram arrow.
 *  - Red pill badge with a gold dot.
 *  - "قناة عراق ماكس برو على Telegram" promotional headline.
 *  - Supporting body copy.
 *  - JOIN button opens the Telegram channel.
 *  - "لاحقاً" secondary button calls [onDismiss].
 */
@Composable
internal fun ColumnScope.IntroDialogContent(
    canDismissWithoutSubscription: Boolean,
    onDismiss: () -> Unit,
    joinFocusRequester: FocusRequester,
    telegramChannelUrl: String,
    context: Context,
    hasOpenedChannelState: MutableState<Boolean>,
    prefs: PreferencesManager,
    onSubscribed: () -> Unit
) {
    // This is a delegated local, so each read in the click and key lambdas below calls getValue at
    // the moment of the press, not when the content was composed.
    val hasOpenedChannel by hasOpenedChannelState
    // The Box lets the close icon sit in the top-end corner over the same area as the content
    // column, instead of taking a row of its own.
    Box(modifier = Modifier.fillMaxWidth()) {
        // ── Top-right close button ──
        if (canDismissWithoutSubscription) {
            // Like the later button, this only calls onDismiss and writes nothing to prefs. When
            // canDismissWithoutSubscription is false the icon is not composed at all.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(SurfaceDark)
                    .border(1.dp, GlassBorder, CircleShape)
            ) {
                // A 16dp glyph centred in the 34dp circle, which leaves 9dp of dark surface on
                // each side.
                Icon(
                    Icons.Default.Close,
                    "Close",
                    tint = TextSecondary,
                    modifier = Modifier.size(16.dp)
                )
            }
        }

        // The column scrolls vertically, so its content stays reachable when the dialog is given
        // less height than it needs. The 24dp and 26dp padding keeps it clear of the card edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 26.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Hero icon: red gradient circle + Telegram arrow ──
            // The gradient runs from the centre outward through three reds, darkest at the rim,
            // under a gold border.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(Color(0xFFE50914), Color(0xFF990000), Color(0xFF4A0000))
                        )
                    )
                    .border(2.5.dp, AccentGold, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The offset moves the arrow 2dp left and 1dp down from the centre that
                // contentAlignment gives it inside the 76dp circle.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    "Telegram Channel",
                    tint = Color.White,
                    modifier = Modifier
                        .size(38.dp)
                        .offset(x = (-2).dp, y = 1.dp)
                )
            }

            // The gaps run 16, 12, 8 and then 24dp, so the widest gap separates the text from the
            // buttons.
            Spacer(Modifier.height(16.dp))

            // ── Badge pill ──
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(PrimaryRed.copy(alpha = 0.22f))
                    .border(1.dp, PrimaryRed.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 6dp gold dot. Arrangement.spacedBy puts 6dp between it and the label.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(AccentGold)
                )
                Text(
                    "منصة عراق ماكس برو الرسمية",
                    color = AccentGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(12.dp))

            // ── Headline ──
            Text(
                "قناة عراق ماكس برو على Telegram",
                color = TextPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            // ── Description ──
            Text(
                "انضم إلى قناتنا الرسمية على Telegram لمتابعة أحدث التحديثات، " +
                        "السيرفرات الحصرية، وجداول المباريات اليومية أولاً بأول.",
                color = Color(0xFFCBD5E1),
                fontSize = 13.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(24.dp))

            // ── JOIN button (opens Telegram) ──
            val joinInteraction = remember { MutableInteractionSource() }
            // focusable emits focus interactions into joinInteraction, and this reads them back as
            // state. That one Boolean drives both the scale and the border below.
            val joinFocused by joinInteraction.collectIsFocusedAsState()
            // Animates between 1 and 1.03 rather than jumping, so a focused JOIN button grows by
            // 3%. For example, the 52dp height is drawn at about 53.6dp.
            val joinScale by animateFloatAsState(
                if (joinFocused) 1.03f else 1f, label = "joinScale"
            )
            // Remote/keyboard activation is also handled on the focused target.
            Button(
                onClick = {
                    openTelegramChannelAndUnlock(
                        context = context,
                        url = telegramChannelUrl,
                        joinAlreadyTapped = hasOpenedChannel,
                        prefs = prefs,
                        onUnlocked = onSubscribed
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .scale(joinScale)
                    .focusRequester(joinFocusRequester)
                    .focusable(interactionSource = joinInteraction)
                    .border(
                        width = if (joinFocused) 2.5.dp else 0.dp,
                        color = if (joinFocused) AccentGold else Color.Transparent,
                        shape = RoundedCornerShape(14.dp)
                    )
                    .onKeyEvent { event ->
                        if (!canHandleDialogKeyAction(event)) return@onKeyEvent false
                        // Key-ups and keys outside activationKeys return false and are not
                        // consumed, so D-pad arrows can still move focus away from the button.
                        if (event.key !in activationKeys) return@onKeyEvent false
                        // This is the same call as onClick, so a centre-key press and a tap follow
                        // one path, with the same joinAlreadyTapped value and the same prefs
                        // writes.
                        openTelegramChannelAndUnlock(
                            context = context,
                            url = telegramChannelUrl,
                            joinAlreadyTapped = hasOpenedChannel,
                            prefs = prefs,
                            onUnlocked = onSubscribed
                        )
                        // Returning true marks this key-down as consumed by the button.
                        true
                    },
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PrimaryRed
                ),
                // Shares the focusable's interaction source so focus drives
                // the border and scale.
                interactionSource = joinInteraction
            ) {
                // Puts 8dp between the 18dp arrow and the JOIN label.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        "Open Telegram Channel",
                        tint = TextPrimary,
                        modifier = Modifier.size(18.dp)
                    )
                    Text(
                        "JOIN",
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── "لاحقاً" secondary button ──
            val laterInteraction = remember { MutableInteractionSource() }
            // Uses the same focus pattern as JOIN. This button has no focusRequester or focusable
            // of its own, so its focus state comes from the Button through the shared interaction
            // source.
            val laterFocused by laterInteraction.collectIsFocusedAsState()
            // Scales to 1.03 on focus, matching JOIN, so moving focus between the buttons looks
            // the same in both directions.
            val laterScale by animateFloatAsState(
                if (laterFocused) 1.03f else 1f, label = "laterScale"
            )
            // Dismisses without calling openTelegramChannelAndUnlock. Neither the subscribed flag
            // nor the intro-seen flag is written on this path.
            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .scale(laterScale)
                    .border(
                        width = if (laterFocused) 2.dp else 1.dp,
                        color = if (laterFocused) AccentGold else Color(0xFF282F45),
                        shape = RoundedCornerShape(14.dp)
                    )
                    .onKeyEvent { event ->
                        if (!canHandleDialogKeyAction(event)) return@onKeyEvent false
                        // The same filter as JOIN, so only a key-down of DirectionCenter, Enter or
                        // NumPadEnter counts.
                        if (event.key !in activationKeys) return@onKeyEvent false
                        // Runs the same callback as onClick, and the key handler then returns true
                        // to consume the key-down.
                        onDismiss()
                        true
                    },
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = SurfaceDark
                ),
                interactionSource = laterInteraction
            ) {
                // When not focused, the label is drawn at 72% alpha, so focus shows in the text as
                // well as in the gold 2dp border.
                Text(
                    "لاحقاً",
                    color = if (laterFocused) TextPrimary else TextPrimary.copy(alpha = 0.72f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** Key-down events only, so one press activates once. */
internal fun canHandleDialogKeyAction(event: KeyEvent): Boolean = event.type == KeyEventType.KeyDown

/** The remote and keyboard keys that press the focused dialog button. */
internal val activationKeys: Collection<Key> = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/**
 * Opens the channel link (once: a second tap only unlocks), then records the subscription and
 * that the intro was seen, and unlocks the app.
 */
internal fun openTelegramChannelAndUnlock(
    context: Context,
    url: String,
    joinAlreadyTapped: Boolean,
    prefs: PreferencesManager,
    onUnlocked: () -> Unit
) {
    // The caller's flag decides only whether the link is launched. For example, with false the
    // link opens and then the flags are written, while with true the launch is skipped but the
    // flags and onUnlocked still run. Nothing in this function changes the flag.
    if (!joinAlreadyTapped) {
        // Any exception from the launch, such as no activity able to handle the URL, is caught.
        // The code then goes on to unlock.
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may be a non-Activity context, and
            // starting an activity from one of those without the flag throws. Uri.parse does not
            // check the URL, so a bad link only shows up when the launch is attempted.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            // No app can open the link.
        }
    }
    // Written after the launch attempt whether or not it succeeded, so even a failed open is
    // recorded as subscribed.
    prefs.setTelegramSubscribed(true)
    // Both flags are set before onUnlocked, so the callback runs only after both setters have been
    // called.
    prefs.setIntroSeen(true)
    // This is the caller's onSubscribed. It runs on every call, on the first press and on later
    // ones alike.
    onUnlocked()
}
