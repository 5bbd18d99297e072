/*
 * Runs the app's main screen. It connects a media controller to PlaybackService, reads the
 * station's now-playing data every 10 seconds, and switches between the player and the Favorites,
 * History, Discovery and chat pages through the string page. All state is held with remember in
 * NowPlayingScreen and reaches the other pages as arguments and callbacks. History lives only in
 * memory, while favourites are loaded once from preferences and written back after each change.
 * PlayerPage and PlayerControl only draw and report taps.
 */
package eu.zenravo.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * This is 30 minutes in seconds, 1800.
 */
private const val SLEEP_SECONDS = 30 * 60

@Composable
fun NowPlayingScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // This is null until the connection completes and again after dispose, so onPlayPause does
    // nothing in either case.
    val controller = remember { mutableStateOf<MediaController?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    // 0 means no sleep timer is running, and onSleep starts one only in that state.
    val sleepRemaining = remember { mutableStateOf(0) }
    val sleepTimerText = remember { mutableStateOf("SLEEP") }

    // These four hold "" until the first successful read.
    var artist by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var artwork by remember { mutableStateOf("") }
    var info by remember { mutableStateOf("") }
    // History is held only in memory and starts empty each time this screen enters composition.
    val history = remember { mutableStateListOf<TrackHistoryItem>() }
    // Favourites are read from preferences once, when this screen first composes, and later
    // changes go straight into this list.
    val favorites = remember { mutableStateListOf<FavoriteItem>().apply { addAll(loadFavorites(context)) } }

    // "player", "menu", "favorites", "history", "discovery" or "chat"
    var page by remember { mutableStateOf("player") }

    // Connects to PlaybackService as any controller does; released when the screen leaves composition.
    DisposableEffect(Unit) {
        val future = MediaController.Builder(
            context,
            SessionToken(context, ComponentName(context, PlaybackService::class.java))
        ).buildAsync()
        // The listener runs on the main executor, so the state writes below happen on the main
        // thread.
        future.addListener({
            // A failed connection makes get throw. The result is then null, controller stays null
            // and play/pause has no effect.
            val connected = try { future.get() } catch (e: Exception) { null }
            if (connected != null) {
                connected.addListener(NowPlayingIsPlayingListener(isPlaying))
                // The listener reports only later changes, so the current playing state is copied
                // in once here.
                isPlaying.value = connected.isPlaying
                controller.value = connected
            }
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            // Clearing the state first means no tap after dispose can reach a controller that is
            // being released.
            controller.value = null
            MediaController.releaseFuture(future)
        }
    }

    // Reads the station's now-playing JSON now and every 10 seconds, as PlaybackService's poller does; a failed
    // read keeps what is shown. Each new track goes to the front of the history.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled as the screen leaves composition, and
        // the delay is where that cancellation takes effect.
        while (true) {
            try {
                // A reply that is not a JSON object throws here and leaves every field unchanged.
                val obj = JSONObject(withContext(Dispatchers.IO) { fetchNowPlayingJson() })
                val newArtist = obj.optString("artist")
                val newTitle = obj.optString("title")
                // Any change of artist or title counts as a new track. The first successful read
                // always adds one unless both values are "". For example, the state "" and ""
                // followed by Luna Verde and Night Drive adds that track at index 0.
                if (newArtist != artist || newTitle != title) {
                    // The time is when the change was noticed, which can be up to one poll
                    // interval after the track began.
                    history.add(0, TrackHistoryItem(newArtist, newTitle, System.currentTimeMillis()))
                }
                artist = newArtist
                title = newTitle
                // A missing artwork field gives "", which makes PlayerPage show the logo.
                artwork = obj.optString("artwork")
                info = obj.optString("info")
            } catch (e: Exception) {
                // keep the last metadata
            }
            // The wait follows a failed read as well, so errors are retried every 10 seconds
            // rather than in a tight loop.
            delay(10_000)
        }
    }

    // Any page value not listed below, including "menu", falls to the else branch and draws the
    // player.
    val toPlayer = { page = "player" }
    when (page) {
        "favorites" -> FavoritesScreen(
            favorites,
            onRemove = { favorites.remove(it); saveFavorites(context, favorites) },
            onClose = toPlayer
        )
        "history" -> HistoryScreen(
            history,
            onAddFavorite = {
                val favorite = FavoriteItem(it.artist, it.title)
                if (favorite !in favorites) {
                    favorites.add(favorite)
                    saveFavorites(context, favorites)
                }
            },
            onClose = toPlayer
        )
        "discovery" -> DiscoveryScreen(onClose = toPlayer)
        "chat" -> AiChatScreen(artist, title, info, onClose = toPlayer)
        else -> Box(Modifier.fillMaxSize()) {
            PlayerPage(
                artist = artist,
                title = title,
                artwork = artwork,
                playWord = if (isPlaying.value) "PAUSE" else "PLAY",
                sleepWord = sleepTimerText.value,
                onPlayPause = {
                    controller.value?.let { if (isPlaying.value) it.pause() else it.play() }
                },
                onSleep = {
                    if (sleepRemaining.value == 0) {
                        // The countdown is set before the coroutine starts, so a second tap during
                        // the countdown finds a non-zero value and does nothing.
                        sleepRemaining.value = SLEEP_SECONDS
                        scope.launch {
                            // Volume is read once at tap time, or 1f when no controller is
                            // connected yet. The state holders are passed as objects, not as
                            // values. The coroutine belongs to scope, so it is cancelled when this
                            // screen leaves composition.
                            runSleepTimer(controller.value?.volume ?: 1f, sleepRemaining, sleepTimerText, controller)
                        }
                    }
                },
                onMenu = { page = "menu" }
            )
            // The drawer is drawn after PlayerPage in the same Box, so it sits on top of the
            // player.
            if (page == "menu") {
                AppMenuDrawer(
                    favoritesCount = favorites.size,
                    currentArtist = artist,
                    currentTitle = title,
                    onClose = toPlayer,
                    onFavorites = { page = "favorites" },
                    onHistory = { page = "history" },
                    onRequestSong = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/request.html")))
                    },
                    onAiChat = { page = "chat" },
                    onDiscovery = { page = "discovery" }
                )
            }
        }
    }
}

/**
 * Only draws the player from its arguments and reports taps through the three callbacks, so it
 * holds no state of its own.
 */
@Composable
private fun PlayerPage(
    artist: String,
    title: String,
    artwork: String,
    playWord: String,
    sleepWord: String,
    onPlayPause: () -> Unit,
    onSleep: () -> Unit,
    onMenu: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(horizontal = 20.dp)
            .padding(top = 50.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            PlayerControl("MENU", onMenu)
            Spacer(Modifier.weight(1f))
            Text(text = "NOW PLAYING", color = Color(0xFFF1D27A), fontSize = 13.sp, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
        }

        Spacer(Modifier.height(24.dp))

        val artModifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(20.dp))
        // Blank artwork skips loading and shows the logo. Otherwise the logo stands in while the
        // image loads and again if loading fails.
        if (artwork.isBlank()) {
            Image(
                painter = painterResource(id = R.drawable.logo_icon),
                contentDescription = "Artwork",
                modifier = artModifier,
                contentScale = ContentScale.Crop
            )
        } else {
            AsyncImage(
                model = artwork,
                contentDescription = "Artwork",
                placeholder = painterResource(id = R.drawable.logo_icon),
                error = painterResource(id = R.drawable.logo_icon),
                modifier = artModifier,
                contentScale = ContentScale.Crop
            )
        }

        Spacer(Modifier.height(20.dp))

        Text(text = artist, color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(4.dp))
        // Cut before the first "(", as the drawer shows it.
        Text(text = title.substringBefore("(").trim(), color = Color(0xFFF1D27A), fontSize = 18.sp)

        Spacer(Modifier.height(28.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            PlayerControl(playWord, onPlayPause)
            PlayerControl(sleepWord, onSleep)
        }
    }
}

@Composable
private fun PlayerControl(word: String, onClick: () -> Unit) {
    // clip comes before border and clickable, so the tap ripple stays inside the rounded shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x88F1D27A), RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .padding(horizontal = 22.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = word, color = Color(0xFFF1D27A), fontSize = 15.sp, letterSpacing = 3.sp)
    }
}
