/*
 * Tests PlaybackService through a MediaBrowser, with no UI involved. Host.start binds the service
 * before each test and Host.stop destroys it after. The browser walks the library root to the live
 * item, plays that item, and then takes up a change of the now-playing file.
 */
package eu.zenravo.app

import android.content.ComponentName
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private lateinit var service: ServiceController<PlaybackService>

    @Before fun start() {
        service = Host.start()
        // The artwork URL carries a ?v= query that is later expected to be stripped.
        Host.serveNow("Luna Verde", "Night Drive", "https://radio.example/art/cover.png?v=1")
    }

    @After fun stop() = Host.stop(service)

    /**
     * Media3 callbacks run on the main looper, which moves only when it is pumped, so the looper
     * is pumped until the future completes and then get() is called.
     */
    private fun <T> ListenableFuture<T>.done(): T = also { Host.pumpUntil { isDone } }.get()

    @Test
    fun browsesPlaysTheLiveItemByIdAndPutsTheStationsTrackOnIt() {
        val app = RuntimeEnvironment.getApplication()
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val browser = MediaBrowser.Builder(app, token).buildAsync().done()

        val root = browser.getLibraryRoot(null).done().value!!
        assertEquals("ai_revival_root", root.mediaId)
        val children = browser.getChildren(root.mediaId, 0, 10, null).done().value!!
        assertEquals(listOf("ai_revival_live"), children.map { it.mediaId })

        browser.setMediaItem(MediaItem.Builder().setMediaId("ai_revival_live").build())
        browser.prepare()
        browser.play()
        Host.pumpUntil { browser.isPlaying }
        // While playing, the item's title is the station name, not the served track.
        assertEquals("Demo Station Live Radio", browser.mediaMetadata.title.toString())

        Host.serveNow("Cobalt Sea", "Harbour Lights", "https://radio.example/art/cover.png?v=2")
        // Idling the main looper 10 s brings the service's next read of the now-playing file due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Host.pumpUntil { browser.mediaMetadata.artist == "Cobalt Sea" }
        assertEquals("Harbour Lights", browser.mediaMetadata.title.toString())
        // The ?v=2 query is gone from the artwork URI.
        assertEquals("https://radio.example/art/cover.png", browser.mediaMetadata.artworkUri.toString())
        browser.release()
    }
}
