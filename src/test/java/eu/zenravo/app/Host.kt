package eu.zenravo.app

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import java.io.File
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host's part, as a phone would give it: the device stand-ins that Robolectric lacks, PlaybackService bound
 * for controllers, and the station stand-in of stubs/ run as its own process.
 */
object Host {
    private const val DECODER = "fake.audio.mpeg.decoder"
    val stationData = File("target/station")
    private var station: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { station?.destroy() })
    }

    /** Gives the device stand-ins and binds PlaybackService; call before MainActivity starts. */
    fun start(): ServiceController<PlaybackService> {
        startStation()
        val app = RuntimeEnvironment.getApplication()
        // MediaPlayer.create(ctx, R.raw.nova_intro) finds no media here unless it is described
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.nova_intro}"),
            ShadowMediaPlayer.MediaInfo(5000, 0)
        )
        // No MP3 decoder here: one that turns each input buffer into silence lets ExoPlayer play
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            input.position(input.limit())
            repeat(2304) { output.put(0) }
        })
        MediaCodecUtil.clearDecoderInfoCache()
        // bindService hands controllers the service's binder, as Android does
        val component = ComponentName(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        return service
    }

    fun stop(service: ServiceController<PlaybackService>) {
        service.destroy()
        MediaCodecUtil.clearDecoderInfoCache() // ExoPlayer keeps decoders statically
    }

    /** Runs the loopers (the player's messages move only with the clock) until done() holds, for 20 s at most. */
    fun pumpUntil(done: () -> Boolean) = check(pumpFor(20_000, done)) { "timed out" }

    /** Runs the loopers until done() holds or the time is up; tells whether it held. */
    fun pumpFor(millis: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > deadline) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return true
    }

    fun serve(path: String, text: String) {
        File(stationData, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    fun serveNow(artist: String, title: String, artwork: String = "", info: String = "") = serve(
        "radio.example/metadata/now",
        JSONObject().put("artist", artist).put("title", title).put("artwork", artwork).put("info", info).toString()
    )

    fun startStation() {
        if (station?.isAlive == true) return
        if (!listening()) {
            File("stubs/data").copyRecursively(stationData, overwrite = true) // the stream and artwork; tests write the rest
            station = ProcessBuilder("java", "stubs/StationServer.java", stationData.path).inheritIO().start()
        }
        val deadline = System.currentTimeMillis() + 30_000
        while (!listening()) {
            check(System.currentTimeMillis() < deadline) { "the station stand-in did not start" }
            Thread.sleep(100)
        }
    }

    fun stopStation() {
        station?.apply { destroy(); waitFor() }
    }

    private fun listening() = try { Socket("127.0.0.1", 443).close(); true } catch (e: Exception) { false }
}
