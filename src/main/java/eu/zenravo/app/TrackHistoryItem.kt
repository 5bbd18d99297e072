package eu.zenravo.app

/**
 * A track that played while the app ran; playedAt keeps two plays of the same track apart.
 */
data class TrackHistoryItem(
    val artist: String,
    val title: String,
    val playedAt: Long
)
