/*
 * Tests runSleepTimer on a real MediaController connected to PlaybackService. It passes the timer
 * the base volume and Compose state holders, then records the controller's volume at each virtual
 * second of runTest. This checks the fade steps, the pause at zero and that the volume is restored
 * afterwards.
 */
package eu.zenravo.app

import android.content.ComponentName
import androidx.compose.runtime.mutableStateOf
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {

    @Test
    fun fadesOverTheLastMinuteThenPausesAndRestoresTheVolume() {
        val service = Host.start()
        val app = RuntimeEnvironment.getApplication()
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        Host.pumpUntil { future.isDone }
        val controller = mutableStateOf<MediaController?>(future.get())
        // 62 s means that after the first tick 61 s remain, and then 61 more ticks reach zero.
        val remaining = mutableStateOf(62)
        val text = mutableStateOf("SLEEP")
        val volumes = mutableListOf<Float>()
        future.get().play()

        runTest {
            // The timer gets 0.8f as the full volume. Each fade step is a share of it: 0.75 × 0.8
            // = 0.6, and 0.1 × 0.8 = 0.08.
            launch { runSleepTimer(0.8f, remaining, text, controller) }
            advanceTimeBy(1_000)
            runCurrent()
            // One second has passed and 61 s remain, which is shown as 01:01.
            assertEquals("01:01", text.value)
            repeat(61) {
                advanceTimeBy(1_000)
                runCurrent()
                // volumes[i] is taken when 60 − i s remain, so index 0 is at 60 s and index 60 is
                // at zero.
                volumes += future.get().volume
            }
        }
        // after 60, 45, 30 and 15 seconds left: 75, 50, 25 and 10 % of the volume; at zero it is back
        assertEquals(listOf(0.6f, 0.4f, 0.2f, 0.08f, 0.8f), listOf(volumes[0], volumes[15], volumes[30], volumes[45], volumes[60]).map { Math.round(it * 100) / 100f })
        // volumes[14] is taken at 46 s, still within the step that began at 60 s.
        assertEquals(0.6f, volumes[14], 0.001f) // held between the steps
        assertEquals("SLEEP", text.value)
        assertEquals(0, remaining.value)
        // When the timer reaches zero it has paused playback.
        assertFalse(future.get().playWhenReady)

        // a timer that starts at zero pauses at once
        future.get().play()
        // runTest returns only after the timer finishes, so the pause has already happened when
        // the next line checks it.
        runTest { runSleepTimer(0.8f, mutableStateOf(0), text, controller) }
        assertFalse(future.get().playWhenReady)
        future.get().release()
        Host.stop(service)
    }
}
