/*
 * Saves favourites and draws their list, along with three pieces that HistoryScreen also uses: the
 * shared frame, a two-line track row with trailing controls, and a tappable gold word.
 * FavoritesScreen keeps no list of its own. It shows the list it is given and reports a removal
 * through onRemove. For a removal to appear and to last, the caller must update that list and save
 * it with saveFavorites.
 */
package eu.zenravo.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * PREFS names both the preferences file and the single key inside it that holds the array.
 */
private const val PREFS = "favorites"

// Favourites are kept across restarts as one JSON array in SharedPreferences.
internal fun loadFavorites(context: Context): List<FavoriteItem> {
    // Before anything is saved, the default "[]" gives an empty list. Stored text that does not
    // parse as a JSON array throws out of this function.
    val arr = JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS, "[]"))
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // optString gives "" for a missing field, so an entry without artist or title still loads.
        FavoriteItem(o.optString("artist"), o.optString("title"))
    }
}

/**
 * Each call replaces the whole stored array, so callers pass the full current list rather than
 * only the changed entry.
 */
internal fun saveFavorites(context: Context, favorites: List<FavoriteItem>) {
    val arr = JSONArray()
    favorites.forEach { arr.put(JSONObject().put("artist", it.artist).put("title", it.title)) }
    // apply writes to disk in the background and returns at once. Later reads through the same
    // preferences already see the new value.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREFS, arr.toString()).apply()
}

@Composable
fun FavoritesScreen(
    favorites: List<FavoriteItem>,
    onRemove: (FavoriteItem) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty note hides the note line in ListScreen, so the message shows only while the list is
    // empty.
    ListScreen("FAVORITES", if (favorites.isEmpty()) "No favorites yet." else "", onClose) {
        LazyColumn {
            // Each key is artist and title joined by "|". Keys stay distinct because the add path
            // in NowPlayingScreen skips a favourite that is already in the list.
            items(
                favorites.size,
                key = ItemKeyAt({ (it as FavoriteItem).let { f -> "${f.artist}|${f.title}" } }, favorites),
                contentType = ItemContentTypeAt(DefaultContentType, favorites)
            ) { index ->
                val item = favorites[index]
                TrackRow(item.artist, item.title) {
                    RowControl("YOUTUBE", YoutubeLaunchAction(scope, context, item))
                    RowControl("REMOVE", RemoveFavoriteAction(onRemove, item))
                }
            }
        }
    }
}

/**
 * The frame that Favorites and History share: black background, a back arrow, the screen's name and a note.
 */
@Composable
internal fun ListScreen(name: String, note: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(horizontal = 20.dp)
            .padding(top = 50.dp, bottom = 20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "‹",
                color = Color.White,
                fontSize = 40.sp,
                modifier = Modifier.clickable { onClose() }
            )
            Spacer(Modifier.weight(1f))
            Text(text = name, color = Color.White, fontSize = 24.sp, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
            // This invisible 40sp placeholder matches the back arrow, so the two weighted spacers
            // stay even and the name sits near the centre.
            Text(text = " ", fontSize = 40.sp)
        }
        Spacer(Modifier.height(18.dp))
        // Callers pass "" to mean no note.
        if (note.isNotEmpty()) Text(text = note, color = Color(0xFFB8B8B8), fontSize = 15.sp)
        content()
    }
}

@Composable
internal fun TrackRow(artist: String, title: String, controls: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column gets the width left once the controls are measured, so the controls
        // keep their natural size at the right end.
        Column(Modifier.weight(1f)) {
            Text(text = artist, color = Color.White, fontSize = 18.sp)
            Text(text = title, color = Color(0xFFF1D27A), fontSize = 14.sp)
        }
        controls()
    }
}

@Composable
internal fun RowControl(word: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 8dp padding is part of the tappable area.
    Box(
        modifier = Modifier
            .clickable { onClick() }
            .padding(8.dp)
    ) {
        Text(text = word, color = Color(0xFFF1D27A), fontSize = 13.sp, letterSpacing = 1.sp)
    }
}
