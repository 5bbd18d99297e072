/*
 * Launches a coroutine that fetches a JSON array on the IO dispatcher, picks the first entry
 * matching the favorite, and opens that entry's youtube link with an ACTION_VIEW intent, back on
 * the scope's dispatcher.
 */
package eu.zenravo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal class YoutubeLaunchAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val item: FavoriteItem
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Looks up the favorite's YouTube link in the online library; empty on any failure
            val url = withContext(Dispatchers.IO) {
                try {
                    val arr = JSONArray(java.net.URL("https://catalog.example/library.json").readBytes().toString(Charsets.UTF_8))
                    var found = ""
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val artist = o.optString("artist")
                        val title = o.optString("title")
                        val track = o.optString("track")
                        // The artist must match, ignoring case, and so must either the title or
                        // the track; track is compared with the favorite title cut before its
                        // first "(", so "Song (Live)" becomes "Song".
                        if (artist.equals(item.artist, ignoreCase = true) &&
                            (title.equals(item.title, ignoreCase = true) ||
                                track.equals(item.title.substringBefore("(").trim(), ignoreCase = true))
                        ) {
                            // The first match wins, and a missing youtube field gives an empty
                            // string.
                            found = o.optString("youtube")
                            break
                        }
                    }
                    found
                } catch (_: Exception) { "" }
            }
            // A blank result means no match or a failed fetch, so nothing is launched.
            if (url.isNotBlank()) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}
