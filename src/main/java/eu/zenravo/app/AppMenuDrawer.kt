/*
 * Composable menu drawer that first dims the screen with a tappable scrim and then draws a
 * fixed-width panel showing the current track and a list of entries. Entries either call callbacks
 * supplied by the caller or open web pages through an ACTION_VIEW intent built from the
 * composition's context. The private MenuText helper gives every entry the same styling and tap
 * target. The scrim and panel are emitted one after another, so how they stack depends on the
 * parent the caller places them in.
 */
package eu.zenravo.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own, so closing the drawer after a menu tap is left to the caller's
 * callbacks, since only a scrim tap calls onClose.
 */
@Composable
fun AppMenuDrawer(
    favoritesCount: Int,
    currentArtist: String,
    currentTitle: String,
    onClose: () -> Unit,
    onFavorites: () -> Unit,
    onHistory: () -> Unit,
    onRequestSong: () -> Unit,
    onAiChat: () -> Unit,
    onDiscovery: () -> Unit
) {
    // Captured by the link lambdas below and used only when an entry is tapped, not during
    // composition.
    val context = LocalContext.current

    // Background darkening; tapping it closes the drawer
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xAA000000))
            .clickable { onClose() }
    )

    // Drawer panel with fixed width
    Column(
        Modifier
            .fillMaxHeight()
            .width(240.dp)
            .background(Color(0xFF050505))
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Spacer to push the content down from the top
        Spacer(Modifier.height(80.dp))

        // Now Playing section
        Text("NOW PLAYING", color = Color(0xFFF1D27A), fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Text(currentArtist, color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.height(4.dp))
        // Drops everything from the first parenthesis on, so "Song Name (Live)" shows as "Song
        // Name"; with no parenthesis the whole title is kept, just trimmed.
        Text(
            currentTitle.substringBefore("(").trim(),
            color = Color(0xFFF1D27A),
            fontSize = 14.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(16.dp))
        // One-pixel-high divider in the accent gold at low alpha (0x33 of 0xFF).
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x33F1D27A)))
        Spacer(Modifier.height(12.dp))

        // Menu items
        MenuText("Favorites ($favoritesCount)", onFavorites)
        MenuText("History", onHistory)
        MenuText("Discovery", onDiscovery)
        MenuText("Request Song", onRequestSong)
        MenuText("AI Chat", onAiChat)
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x33F1D27A)))
        Spacer(Modifier.height(12.dp))
        // A new intent is built on each tap with no target package, so the system picks which app
        // handles the link.
        MenuText("About AI Revival") {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/about.html")))
        }
        MenuText("FAQ") {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/faq.html")))
        }
        MenuText("How It Works") {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/how-it-works.html")))
        }
        MenuText("App Info") {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/apk.html")))
        }

        Spacer(Modifier.height(28.dp))
        Text("AI Revival 1.0", color = Color(0x66FFFFFF), fontSize = 12.sp)
    }
}

/**
 * Clickable comes before padding in the chain, so the 18dp vertical padding lies inside the tap
 * area and enlarges each entry's target.
 */
@Composable
private fun MenuText(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 18.dp),
        color = Color.White,
        fontSize = 18.sp
    )
}
