package eu.zenravo.app

/**
 * One card of the Discovery screen; a blank releaseId has no release page.
 */
data class DiscoveryItem(
    val label: String,
    val artist: String,
    val title: String,
    val artwork: String,
    val releaseId: String
)
