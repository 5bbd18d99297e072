/*
 * Counts a sleep timer down once a second into shared MM:SS text, fades the volume over the last
 * minute, then pauses playback.
 */
package eu.zenravo.app

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

suspend fun runSleepTimer(
    originalVolume: Float,
    sleepRemaining: MutableState<Int>,
    sleepTimerText: MutableState<String>,
    controller: MutableState<MediaController?>
) {
    while (sleepRemaining.value > 0) {
        delay(1000)
        sleepRemaining.value--

        val m = sleepRemaining.value / 60
        val s = sleepRemaining.value % 60
        sleepTimerText.value = String.format("%02d:%02d", m, s)

        // Steps fall at 60, 45, 30 and 15 seconds left; at 30, for example, the volume becomes 25%
        // of originalVolume.
        when (sleepRemaining.value) {
            15 -> controller.value?.setVolume(originalVolume * 0.10f)
            30 -> controller.value?.setVolume(originalVolume * 0.25f)
            45 -> controller.value?.setVolume(originalVolume * 0.50f)
            60 -> controller.value?.setVolume(originalVolume * 0.75f)
        }
    }
    // Restoring the volume after the pause keeps the next play from starting faded.
    controller.value?.pause()
    sleepTimerText.value = "SLEEP"
    sleepRemaining.value = 0
    controller.value?.setVolume(originalVolume)
}
