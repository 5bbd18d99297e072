package eu.zenravo.app

import java.net.URL

suspend fun fetchNowPlayingJson(): String {
    val url = URL("https://radio.example/metadata/now")
    // Timeouts, so a server that stops answering fails this poll instead of halting the loop
    val connection = url.openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }
    val bytes = connection.getInputStream().use { it.readBytes() }
    // Decodes the whole response body as UTF-8, ignoring any charset header.
    return String(bytes, Charsets.UTF_8)
}
