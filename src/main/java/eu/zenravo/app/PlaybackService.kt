/*
 * Runs a background media service that plays one live radio stream through ExoPlayer and offers it
 * to controllers and browsers through a media library session. onCreate builds the player with the
 * stream already prepared, then the session with a callback that serves a one-level browse tree
 * and resolves the live item, then starts a polling loop. Every ten seconds that loop fetches
 * now-playing JSON off the main thread and gives the player a new item carrying the artist, title
 * and artwork. The loop, the player and the session live until onDestroy, which stops the loop
 * before releasing the player.
 */
package eu.zenravo.app

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlaybackService : MediaLibraryService() {

    /**
     * Nullable so onDestroy can drop it after release; onGetSession hands out whatever is held
     * here.
     */
    private var mediaSession: MediaLibrarySession? = null
    private lateinit var player: ExoPlayer

    /**
     * Id of the browse root, while liveId names its only playable child and is matched again in
     * onAddMediaItems.
     */
    private val rootId = "ai_revival_root"
    private val liveId = "ai_revival_live"

    // Streaming endpoints
    private val STREAM_URL = "https://stream.radio.example/radio.mp3"
    private val METADATA_URL = "https://radio.example/metadata/now"
    private val DEFAULT_ARTWORK_URL = "https://radio.example/radioboss/artwork.jpg"

    /**
     * The Main dispatcher makes the polling loop call the player on the main thread, and the
     * SupervisorJob keeps one failing child from cancelling the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Artist, title and artwork joined by "|" for the last metadata pushed to the player, so
     * unchanged polls can be skipped.
     */
    private var lastMetadataKey: String = ""

    override fun onCreate() {
        super.onCreate()

        // Initialize ExoPlayer for live radio
        player = ExoPlayer.Builder(this)
            .build()
            .apply {
                // Set audio attributes for media playback
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build()

                // Passing true makes the player request and react to audio focus itself.
                setAudioAttributes(audioAttributes, true)

                // Set media item for live streaming
                val mediaItem = MediaItem.fromUri(STREAM_URL)
                setMediaItem(mediaItem)
                // Loading starts now, so a later play command from a controller finds the item
                // already set.
                prepare()
            }

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one, and the open_player extra goes along with it.
        val openPlayerIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_player", true)
        }

        // FLAG_IMMUTABLE stops senders from altering the wrapped intent, and UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with request code 0.
        val sessionActivity: PendingIntent = PendingIntent.getActivity(
            this,
            0,
            openPlayerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val callback = object : MediaLibrarySession.Callback {
            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<MediaItem>> {
                // Browsable but not playable, so browsers show the root as a folder whose contents
                // come from onGetChildren.
                val root = MediaItem.Builder()
                    .setMediaId(rootId)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle("Demo Station")
                            .setIsBrowsable(true)
                            .setIsPlayable(false)
                            .build()
                    )
                    .build()
                return Futures.immediateFuture(LibraryResult.ofItem(root, params))
            }

            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                // This one live item is returned for any parentId, page or pageSize, so the tree
                // has a single level.
                val live = MediaItem.Builder()
                    .setMediaId(liveId)
                    .setUri(STREAM_URL)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle("Demo Station Live Radio")
                            .setArtist("Alternate Reality Dance Radio")
                            .setIsBrowsable(false)
                            .setIsPlayable(true)
                            .build()
                    )
                    .build()
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(live), params))
            }

            // Items from a controller that name liveId are rebuilt with the stream URI and fixed
            // metadata, because an item sent by id alone has nothing to play; every other item
            // passes through unchanged.
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>
            ): ListenableFuture<MutableList<MediaItem>> {
                val fixed = mediaItems.map { item ->
                    if (item.mediaId == liveId) {
                        MediaItem.Builder()
                            .setMediaId(liveId)
                            .setUri(STREAM_URL)
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle("Demo Station Live Radio")
                                    .setArtist("Alternate Reality Dance Radio")
                                    .build()
                            )
                            .build()
                    } else item
                }.toMutableList()
                return Futures.immediateFuture(fixed)
            }
        }

        // The session wraps this same player, so controller commands act on it and the metadata
        // set by the updater reaches connected controllers.
        mediaSession = MediaLibrarySession.Builder(this, player, callback)
            .setSessionActivity(sessionActivity)
            .build()

        // Start metadata updater
        startMetadataUpdater()
    }

    private fun startMetadataUpdater() {
        serviceScope.launch {
            // Each pass fetches, parses and maybe updates, then always waits ten seconds, so a
            // failed fetch just waits for the next pass; cancelling serviceScope ends the loop at
            // the delay or at the isActive check.
            while (isActive) {
                try {
                    // The blocking network read runs on the IO dispatcher, then the coroutine
                    // resumes on Main for the parse and the player call.
                    val json = withContext(Dispatchers.IO) {
                        fetchNowPlayingJsonForService()
                    }

                    // Missing values fall back to defaults
                    val obj = JSONObject(json)
                    val artist = obj.optString("artist", "Demo Station")
                    val title = obj.optString("title", "Live Stream")
                    // Dropping the query, for example turning ".../artwork.jpg?t=17" into
                    // ".../artwork.jpg", keeps a query that changes on its own from counting as
                    // new metadata.
                    val artwork = obj.optString("artwork", DEFAULT_ARTWORK_URL)
                      .substringBefore("?") // Drop the query string

                    val currentMetadataKey = "$artist|$title|$artwork"

                    // Only a changed key rebuilds the item; two polls that both yield
                    // "Artist|Song|.../artwork.jpg" cause one replace, not two.
                    if (currentMetadataKey != lastMetadataKey) {
                        lastMetadataKey = currentMetadataKey

                        val radioBOSSItem = MediaItem.Builder()
                            .setUri(STREAM_URL)
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setArtist(artist)
                                    .setTitle(title)
                                    .setArtworkUri(Uri.parse(artwork))
                                    .build()
                            )
                            .build()

                        // The item at index 0 is replaced by one with the same stream URI but new
                        // metadata.
                        player.replaceMediaItem(0, radioBOSSItem)
                    }

                } catch (e: Exception) {
                    // ignore metadata failures, keep playing
                }
                delay(10_000) // 10 seconds refresh
            }
        }
    }

    /**
     * Reads METADATA_URL fully as UTF-8 text; errors and timeouts from the connect or the read
     * propagate to the caller's catch.
     */
    private suspend fun fetchNowPlayingJsonForService(): String {
        val url = java.net.URL(METADATA_URL)
        // Timeouts, so a server that stops answering fails this poll instead of halting the loop
        val connection = url.openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }
        return connection.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return mediaSession
    }

    override fun onDestroy() {
        // Cancelling first stops the polling loop, so it can't call replaceMediaItem on a player
        // that is being released.
        serviceScope.cancel()

        player.release()

        mediaSession?.release()
        mediaSession = null

        super.onDestroy()
    }
}
