/*
 * Shows a full-screen list of music releases that is downloaded once from a JSON feed. Tapping a
 * card that has a release id opens that release's web page. A LaunchedEffect fetches and parses
 * the feed on the IO dispatcher into DiscoveryItem values and stores them in remembered state;
 * assigning that state recomposes the LazyColumn. When parsing succeeds, the "week" object becomes
 * the first card and each "discoveries" entry follows in array order. Any failure leaves the list
 * empty, so only the header shows.
 */
package eu.zenravo.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

// Turns a relative artwork path into an absolute URL on the site.
private fun fixArtworkUrl(artwork: String): String {
    // The blank check comes first so that missing artwork stays "" and later falls back to the
    // logo; e.g. "/img/a.jpg" and "img/a.jpg" both become the site root plus "/img/a.jpg", while
    // anything starting with "http" is kept unchanged.
    return when {
        artwork.isBlank() -> ""
        artwork.startsWith("http") -> artwork
        artwork.startsWith("/") -> "https://music-site.example$artwork"
        else -> "https://music-site.example/$artwork"
    }
}

@Composable
fun DiscoveryScreen(
    onClose: () -> Unit
) {
    // Read during composition so that the click handler and the image request builder can use it
    // later outside composition.
    val context = LocalContext.current

    // Starts empty, so the list area renders nothing until the fetch finishes; remember keeps the
    // list across recompositions but not across recreation of the hosting activity.
    var discoveryItems by remember {
        mutableStateOf<List<DiscoveryItem>>(emptyList())
    }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and is cancelled if
    // it leaves; the state is assigned back on the effect's own context after withContext returns.
    LaunchedEffect(Unit) {
        discoveryItems = withContext(Dispatchers.IO) {
            try {
                // readText blocks while it reads the whole response body, which is why this runs
                // on Dispatchers.IO; network errors throw here and end in the catch below.
                val json = URL("https://music-site.example/discovery.json")
                    .readText()

                val root = JSONObject(json)
                val list = mutableListOf<DiscoveryItem>()

                // getJSONObject throws if "week" is missing or not an object, which discards the
                // whole feed, whereas optString just yields "" for absent fields.
                val week = root.getJSONObject("week")

                list.add(
                    DiscoveryItem(
                        label = "RELEASE OF THE WEEK",
                        artist = week.optString("artist"),
                        title = week.optString("title"),
                        artwork = fixArtworkUrl(week.optString("artwork")),
                        releaseId = week.optString("releaseId")
                    )
                )

                // A missing "discoveries" array also throws, so the already-added week item is
                // lost along with everything else.
                val discoveries = root.getJSONArray("discoveries")

                // Labels are numbered from 1, e.g. index 0 becomes "DISCOVERY 1"; a non-object
                // element makes getJSONObject throw and empties the whole result.
                for (i in 0 until discoveries.length()) {
                    val item = discoveries.getJSONObject(i)

                    list.add(
                        DiscoveryItem(
                            label = "DISCOVERY ${i + 1}",
                            artist = item.optString("artist"),
                            title = item.optString("title"),
                            artwork = fixArtworkUrl(item.optString("artwork")),
                            releaseId = item.optString("releaseId")
                        )
                    )
                }

                list
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = 50.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The two equal-weight spacers split the leftover width, and the blank text at the end
            // gives the row a trailing element at the arrow's font size.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "‹",
                    color = Color.White,
                    fontSize = 40.sp,
                    modifier = Modifier.clickable { onClose() }
                )

                Spacer(modifier = Modifier.weight(1f))

                Text(
                    text = "DISCOVERY",
                    color = Color.White,
                    fontSize = 24.sp,
                    letterSpacing = 2.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                Text(
                    text = " ",
                    fontSize = 40.sp
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "SELECTED BY EXAMPLE RECORDS",
                color = Color(0xFFF1D27A),
                fontSize = 12.sp,
                letterSpacing = 2.sp
            )

            Spacer(modifier = Modifier.height(18.dp))

            // The items are index-based with no keys, so each row is identified by its position in
            // discoveryItems.
            LazyColumn {
                items(discoveryItems.size) { index ->
                    val item = discoveryItems[index]

                    // Modifier order matters: the bottom padding sits outside the clip as the gap
                    // between cards, while clickable comes before the inner padding so that the
                    // whole rounded card, padding included, is the tap target.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 18.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFF070707))
                            .border(
                                1.dp,
                                Color(0x55F1D27A),
                                RoundedCornerShape(20.dp)
                            )
                            .clickable {
                                // With a blank releaseId the card still takes taps but does
                                // nothing; the id is inserted into the query string without
                                // encoding.
                                if (item.releaseId.isNotBlank()) {
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "https://music-site.example/release.html?id=${item.releaseId}"
                                        )
                                    )
                                    // The ACTION_VIEW intent with an https URI is resolved by the
                                    // system to whichever app handles web links.
                                    context.startActivity(intent)
                                }
                            }
                            .padding(14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A non-blank URL is loaded by Coil and cropped to a square; blank
                        // artwork, including that produced by fixArtworkUrl for empty input, shows
                        // the bundled logo at the same size instead.
                        if (item.artwork.isNotBlank()) {
                            AsyncImage(
                                model = ImageRequest.Builder(context)
    .data(item.artwork)
    .crossfade(false)
                                    .build(),
    contentDescription = null,

                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(16.dp)),

                                contentScale = ContentScale.Crop
                            )
                        } else {
                            androidx.compose.foundation.Image(
                                painter = painterResource(id = R.drawable.logo_icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(16.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }

                        Spacer(modifier = Modifier.height(14.dp))

                        // The gold label, white artist and gold title repeat the header's colour
                        // scheme for each card.
                        Text(
                            text = item.label,
                            color = Color(0xFFF1D27A),
                            fontSize = 11.sp,
                            letterSpacing = 2.sp
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        Text(
                            text = item.artist,
                            color = Color.White,
                            fontSize = 20.sp
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        Text(
                            text = item.title,
                            color = Color(0xFFF1D27A),
                            fontSize = 16.sp,
                            lineHeight = 20.sp
                        )
                    }
                }
            }
        }
    }
}
