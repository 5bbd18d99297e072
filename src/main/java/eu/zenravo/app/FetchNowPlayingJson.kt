package eu.zenravo.app

import java.net.URL
import kotlin.text.Charsets

suspend fun fetchNowPlayingJson(): String {
    val url = URL("https://radio.example/metadata/now")
    val bytes = url.readBytes()
    // Decodes the whole response body as UTF-8, ignoring any charset header.
    return String(bytes, Charsets.UTF_8)
}
