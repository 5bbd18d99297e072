package eu.zenravo.app

/**
 * A saved favourite track.
 */
data class FavoriteItem(
    val artist: String,
    val title: String
)
