/*
 * Lets tests reach the in-memory StubBackend and wait on app work: the lazy server becomes the
 * JVM's HTTP proxy, call posts to it and parses the JSON answer, and waitUntil drains
 * Robolectric's main looper until a condition holds.
 */
package com.aldetia.gasstation

import android.os.Looper
import backend.StubBackend
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The stub backend (stubs/) for tests, reached through the proxy setting as the app reaches it.
 */
object TestBackend {
    val server: StubBackend by lazy { StubBackend.start(0).useAsProxy() }

    /** Calls a backend route, its query sent as a form body as the app sends passwords, and answers its JSON. */
    fun call(path: String): JSONObject {
        // Reading server starts it and sets the proxy properties before the first connection
        // opens.
        server
        // The query leaves the URL and becomes a POST body, so "/x?a=1" posts "a=1" to /x.
        val c = URL("http://api.example" + path.substringBefore('?')).openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(path.substringAfter('?', "").toByteArray()) }
        // An HTTP code of 400 or more makes inputStream throw IOException instead of giving a
        // body.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Uploads a 1x1 PNG for [owner]; answers its path on the backend. */
    fun upload(owner: Int): String = call("/upload/imagebase64?owner=$owner&ext=png&image=" + URLEncoder.encode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", "UTF-8")).getJSONObject("data").getString("path")
}

/** Runs the main looper until [done] holds (background tasks post their results to it). */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // The looper is drained before each check, so a condition that pending posts already meet
        // returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Past the deadline, check throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
