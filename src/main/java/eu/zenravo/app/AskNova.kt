/*
 * Runs the blocking HTTP exchange on the IO dispatcher, so a caller in a main-thread coroutine
 * suspends instead of blocking. The body is sent as a JSON object holding question in UTF-8, and
 * the reply must be a JSON object with an answer field.
 */
package eu.zenravo.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the question to NOVA's service and returns its answer; any failure gives a short sentence instead of
 * throwing.
 */
suspend fun askNova(question: String): String = withContext(Dispatchers.IO) {
    try {
        val connection = URL("https://app.example/api/nova").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(JSONObject().put("question", question).toString().toByteArray(Charsets.UTF_8))
            }
            // An error status makes inputStream throw, and a reply without answer makes getString
            // throw; both end in the outer catch.
            JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8)).getString("answer")
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        "NOVA can't be reached right now. Please try again later."
    }
}
