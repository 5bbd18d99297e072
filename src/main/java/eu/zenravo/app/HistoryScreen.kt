/*
 * Lists the history it is given, newest first as the caller orders it, with an ADD control on each
 * row that passes that row to onAddFavorite. It holds no state, so the caller must screen out
 * duplicate favourites.
 */
package eu.zenravo.app

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable

/**
 * The tracks that played while the app ran, newest first, as the Now Playing screen lists them.
 */
@Composable
fun HistoryScreen(
    history: List<TrackHistoryItem>,
    onAddFavorite: (TrackHistoryItem) -> Unit,
    onClose: () -> Unit
) {
    // The note is "" and so hidden whenever at least one track is listed.
    ListScreen("HISTORY", if (history.isEmpty()) "No tracks yet." else "", onClose) {
        LazyColumn {
            items(
                history.size,
                key = HistoryItemKey({ (it as TrackHistoryItem).let { t -> "${t.playedAt}|${t.artist}|${t.title}" } }, history),
                contentType = HistoryItemContentType(HistoryItemsNullContentType, history)
            ) { index ->
                val item = history[index]
                TrackRow(item.artist, item.title) {
                    RowControl("ADD", HistoryScreenAddFavorite(onAddFavorite, item))
                }
            }
        }
    }
}
