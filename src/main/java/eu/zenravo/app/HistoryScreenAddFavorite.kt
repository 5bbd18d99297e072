/*
 * Binds one TrackHistoryItem to a callback, so each call passes that item to onAddFavorite.
 */
package eu.zenravo.app

internal class HistoryScreenAddFavorite(
    private val onAddFavorite: (TrackHistoryItem) -> Unit,
    private val item: TrackHistoryItem,
) : () -> Unit {
    override fun invoke() = onAddFavorite(item)
}
