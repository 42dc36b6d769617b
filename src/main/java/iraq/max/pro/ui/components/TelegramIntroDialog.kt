/*
 * Shows a right-to-left dialog that asks the user to join a Telegram channel and records the
 * subscription once they act. The join button opens the channel and at once marks the user
 * subscribed, writing both flags to preferences before calling onSubscribed. Back presses, whether
 * from the activity's BackHandler or the dialog window, follow one rule: dismiss if allowed,
 * complete the subscription if the channel was already opened, or otherwise show a toast. Focus
 * moves to the join button shortly after the dialog first appears, so D-pad users can act on it.
 */
package iraq.max.pro.ui.components

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import iraq.max.pro.data.local.PreferencesManager
import kotlinx.coroutines.delay

@Composable
fun TelegramIntroDialog(
    onDismiss: () -> Unit,
    onSubscribed: () -> Unit = onDismiss,
    modifier: Modifier = Modifier,
    prefs: PreferencesManager? = null,
    canDismissWithoutSubscription: Boolean = false
) {
    val context = LocalContext.current
    val telegramChannelUrl = "https://t.me/examplechannel"
    // Remembered across recompositions; once true, a back press counts as completing the
    // subscription instead of showing the toast.
    val hasOpenedChannel = remember { mutableStateOf(false) }
    val joinFocusRequester = remember { FocusRequester() }
    fun openTelegramChannel() {
        hasOpenedChannel.value = true
        val updDomainIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("tg://resolve?domain=examplechannel")
        ).apply {
            setPackage("org.telegram.messenger")
            // NEW_TASK lets the launch work even when the composition's context is not an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val webFallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramChannelUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Failures in both attempts are swallowed, so callers are never told whether anything
        // opened; hasOpenedChannel is already true either way.
        try {
            context.startActivity(updDomainIntent)
        } catch (_: Exception) {
            try {
                context.startActivity(webFallbackIntent)
            } catch (_: Exception) {
                // No app can handle the link.
            }
        }
    }

    fun completeSubscription() {
        // Both flags are written before onSubscribed runs.
        prefs?.setTelegramSubscribed(true)
        prefs?.setIntroSeen(true)
        onSubscribed()
    }

    LaunchedEffect(Unit) {
        // The wait gives the dialog window time to attach the button before focus is requested; if
        // the requester is still unattached, the exception is caught and focus stays unset.
        delay(180)
        try {
            joinFocusRequester.requestFocus()
        } catch (_: Exception) {
        }
    }

    // Applies the same three-way rule as the Dialog's onDismissRequest.
    BackHandler(enabled = true) {
        if (canDismissWithoutSubscription) {
            onDismiss()
        } else if (hasOpenedChannel.value) {
            completeSubscription()
        } else {
            Toast.makeText(context, "يرجى الانضمام إلى القناة للمتابعة", Toast.LENGTH_SHORT).show()
        }
    }

    // Forces right-to-left layout to suit the Arabic labels.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Outside taps are ignored; only back presses reach onDismissRequest, and
        // usePlatformDefaultWidth is off so the caller's modifier sizes the content.
        Dialog(
            // The dialog window takes back presses, so they are handled here as BackHandler does.
            onDismissRequest = {
                if (canDismissWithoutSubscription) onDismiss()
                else if (hasOpenedChannel.value) completeSubscription()
                else Toast.makeText(context, "يرجى الانضمام إلى القناة للمتابعة", Toast.LENGTH_SHORT).show()
            },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            Column(
                modifier = modifier,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Button(
                    modifier = Modifier
                        .focusRequester(joinFocusRequester)
                        .onPreviewKeyEvent { keyEvent ->
                            // D-pad center and Enter keys join the channel
                            if (keyEvent.type == KeyEventType.KeyDown &&
                                (keyEvent.key == Key.DirectionCenter ||
                                    keyEvent.key == Key.Enter ||
                                    keyEvent.key == Key.NumPadEnter)
                            ) {
                                // Runs on KeyDown and returns true, which consumes the press
                                // before the button's own click handling, so one press acts once;
                                // KeyUp and other keys return false.
                                openTelegramChannel()
                                completeSubscription()
                                true
                            } else {
                                false
                            }
                        },
                    onClick = {
                        openTelegramChannel()
                        completeSubscription()
                    }
                ) {
                    Text("انضم إلى القناة")
                }
                // The skip button exists only when dismissing is allowed, and it never gets
                // initial focus.
                if (canDismissWithoutSubscription) {
                    TextButton(
                        modifier = Modifier.onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown &&
                                (keyEvent.key == Key.DirectionCenter ||
                                    keyEvent.key == Key.Enter ||
                                    keyEvent.key == Key.NumPadEnter)
                            ) {
                                // Consuming the key here keeps onClick from calling onDismiss a
                                // second time for the same press.
                                onDismiss()
                                true
                            } else {
                                false
                            }
                        },
                        onClick = onDismiss
                    ) {
                        Text("تخطي")
                    }
                }
            }
        }
    }
}
