/*
 * Posts a URL-encoded form over HttpURLConnection and returns the response body as text. It reads
 * the error stream instead when the status is 400 or higher.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Sends form-encoded POST requests and hands back the response body.
 */
class RequestHandler {

    fun sendPostRequest(requestURL: String, postDataParams: HashMap<String, String>): String {
        // Keys and values are encoded as UTF-8, so {"q": "a b"} becomes "q=a+b". An empty map
        // sends an empty body.
        val body = postDataParams.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        val conn = URL(requestURL).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // When there is no error stream, the result is an empty string rather than an
            // exception.
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } finally {
            conn.disconnect()
        }
    }
}
