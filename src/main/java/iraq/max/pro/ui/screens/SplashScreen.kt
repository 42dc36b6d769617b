/*
 * Shows the app logo and its name centred on the dark background, then calls onTimerFinished once
 * after a fixed 1.5 s wait so the caller can move on. The screen holds no state and never
 * navigates by itself.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.R
import iraq.max.pro.ui.theme.BgDark
import iraq.max.pro.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/** The logo on the dark background until its timer ends. */
@Composable
fun SplashScreen(onTimerFinished: () -> Unit) {
    // Keyed on Unit, the effect starts once when the screen enters composition and is not
    // restarted by recomposition. If the screen leaves before the wait ends, the coroutine is
    // cancelled and the callback is never called.
    LaunchedEffect(Unit) {
        delay(1_500)
        onTimerFinished()
    }
    Column(
        Modifier.fillMaxSize().background(BgDark),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.app_logo), contentDescription = "Iraq Max Pro", modifier = Modifier.size(120.dp))
        Spacer(Modifier.height(16.dp))
        Text("عراق ماكس برو", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
