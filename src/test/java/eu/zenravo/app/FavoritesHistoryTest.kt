/*
 * Tests the History and Favorites screens, and the rule that matches a favorite to a YouTube link
 * from the served library.json. Favorites are set up either through the UI or with saveFavorites
 * before launch. They are read back both on screen and through loadFavorites, and the screen is
 * also checked after the activity is recreated.
 */
package eu.zenravo.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesHistoryTest : AppTest() {

    /**
     * Returns the top edge of the one node showing this text. single() throws if the text appears
     * zero times or more than once.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().single().boundsInRoot.top

    @Test
    fun historyListsPlayedTracksNewestFirstAndAddsAFavoriteThatOutlivesARestart() {
        launch().use { scenario ->
            waitFor("Luna Verde")
            Host.serveNow("Cobalt Sea", "Harbour Lights")
            // Moves the Compose clock 10 s, which in these tests is enough for the app to take up
            // the new now-playing track.
            compose.mainClock.advanceTimeBy(10_000)
            waitFor("Cobalt Sea")
            tap("MENU")
            tap("History")
            // A smaller top value means higher on screen, so the newer track Cobalt Sea must sit
            // above Luna Verde.
            assertTrue(top("Cobalt Sea") < top("Luna Verde"))
            // Given the newest-first order, the first ADD belongs to Cobalt Sea.
            compose.onAllNodesWithText("ADD").onFirst().performClick()
            tap("‹")
            tap("MENU")
            assertTrue(has("Favorites (1)"))
            // The count must still be 1 after the activity is rebuilt, so favorites have to live
            // outside the activity.
            scenario.recreate()
            waitFor("MENU")
            tap("MENU")
            tap("Favorites (1)")
            assertTrue(has("Cobalt Sea") && has("Harbour Lights"))
        }
    }

    @Test
    fun favoriteOpensItsYoutubeMatchAndIsRemoved() {
        Host.serve("catalog.example/library.json", """[{"artist": "Luna Verde", "title": "Night Drive (NOVA Mix)", "youtube": "https://youtu.be/nd"}]""")
        saveFavorites(app, listOf(FavoriteItem("Luna Verde", "Night Drive (NOVA Mix)"), FavoriteItem("Mira Stone", "Paper Moon")))
        launch().use {
            waitFor("MENU")
            tap("MENU")
            tap("Favorites (2)")
            val youtube = compose.onAllNodesWithText("YOUTUBE")
            // The first favorite matches the library entry's artist and full title, so its link is
            // opened.
            assertEquals("https://youtu.be/nd", opened { youtube[0].performClick() })
            // Mira Stone is not in the library, so the test expects nothing to be opened.
            assertNull(opened { youtube[1].performClick() })
            compose.onAllNodesWithText("REMOVE")[0].performClick()
            // Index 0 is used twice because the list shrinks after each removal.
            compose.onAllNodesWithText("REMOVE")[0].performClick()
            assertTrue(has("No favorites yet."))
            // The stored list has to be empty as well, not only the screen.
            assertTrue(loadFavorites(app).isEmpty())
        }
    }

    @Test
    fun youtubeMatchesArtistAndTitleOrTrackBeforeTheParenthesis() = runBlocking {
        Host.serve("catalog.example/library.json", """[
            {"artist": "Luna Verde", "title": "Night Drive", "track": "", "youtube": "https://youtu.be/title"},
            {"artist": "Cobalt Sea", "title": "Other", "track": "Harbour Lights", "youtube": "https://youtu.be/track"}]""")
        fun open(artist: String, title: String) = opened {
            runBlocking { YoutubeLaunchAction(this, app, FavoriteItem(artist, title))() }
        }
        // This shows that matching ignores case for both artist and title.
        assertEquals("https://youtu.be/title", open("LUNA VERDE", "night drive"))
        // The title cut before "(" gives "Harbour Lights", which matches the second entry's track
        // field.
        assertEquals("https://youtu.be/track", open("Cobalt Sea", "Harbour Lights (Live)"))
        assertNull(open("Someone Else", "Night Drive"))
        // The full title "Night Drive (Live)" differs from "Night Drive", and its cut part does
        // not match the empty track, so nothing is opened.
        assertNull(open("Luna Verde", "Night Drive (Live)"))
    }
}
