/*
 * Mirrors each change in the player's is-playing flag into a Compose state, so UI that reads it
 * recomposes.
 */
package eu.zenravo.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class NowPlayingIsPlayingListener(
    private val isPlayingState: MutableState<Boolean>
) : Player.Listener {

    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlayingState.value = isPlayingNow
    }
}
