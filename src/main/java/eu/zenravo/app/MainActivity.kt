/*
 * Shows a fixed run of Compose screens: a splash logo, then a full-screen image with an intro
 * sound, then NowPlayingScreen. The activity keeps the starting screen in Compose state and passes
 * it to ZenraVoApp, which keys its own screen state on it. Timed effects move the run forward, and
 * an intent carrying open_player jumps to the last screen.
 */
package eu.zenravo.app

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    // 2 (Now Playing) when PlaybackService's session activity intent asks for the player, else 0 (splash)
    private var initialScreen by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("open_player", false)) initialScreen = 2
        setContent { ZenraVoApp(initialScreen) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Changing initialScreen here recomposes, and the keyed remember in ZenraVoApp then resets
        // screen to 2.
        if (intent.getBooleanExtra("open_player", false)) initialScreen = 2
    }
}

@Composable
fun ZenraVoApp(initialScreen: Int) {
    // Keyed on initialScreen, so a new starting value replaces any screen reached so far.
    var screen by remember(initialScreen) { mutableStateOf(initialScreen) } // 0 splash, 1 nova, 2 now playing
    // Restarts whenever screen changes and cancels any pending delay. Starting at 0, Nova appears
    // at 2000 ms and Now Playing at 7750 ms. Screen 2 has no branch, so it stays.
    LaunchedEffect(screen) {
        when (screen) {
            0 -> { delay(2000);  screen = 1 }
            1 -> { delay(5750);  screen = 2 }
        }
    }
    when (screen) {
        0 -> SplashScreen()
        1 -> NovaScreen()
        2 -> NowPlayingScreen()
        else -> {}
    }
}

@Composable
fun SplashScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_splash),
            contentDescription = "AI Revival",
            modifier = Modifier.fillMaxWidth(0.82f),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun NovaScreen() {
    val ctx = LocalContext.current
    // The player is created on entering composition and stopped and released when this screen
    // leaves, so the sound is cut off when the timer moves to screen 2.
    DisposableEffect(Unit) {
        val mp = MediaPlayer.create(ctx, R.raw.nova_intro)
        mp.start()
        onDispose { mp.stop(); mp.release() }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Crop fills the whole screen and may trim the image edges, unlike the splash logo, which
        // is fit to 82% of the width.
        Image(
            painter = painterResource(id = R.drawable.nova),
            contentDescription = "NOVA",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
