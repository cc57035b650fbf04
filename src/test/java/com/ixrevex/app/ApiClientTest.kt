/*
 * Checks EnhancementApiClient after a real sign-in. A large bitmap comes back scaled, and the
 * enhancement count in preferences rises by one. An error status or an undecodable image throws
 * and leaves the count at zero.
 */
package com.ixrevex.app

import android.content.Context
import android.graphics.Bitmap
import com.ixrevex.app.api.EnhancementApiClient
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the current stored count.
     */
    private val count get() = app.getSharedPreferences("ixrevex_enhancement_prefs", Context.MODE_PRIVATE).getInt("enhancement_count", 0)

    private fun signedIn(email: String) = Robolectric.buildActivity(MainActivity::class.java, Host.signIn(email))

    @After
    fun tearDown() {
        Host.signOut()
    }

    @Test
    fun largeImageIsSentScaledTo2048AndTheCountRisesAfterSuccess() {
        signedIn("gus@example.com")
        // Scaling 3000 by 1500 so the long side is 2048 keeps the 2:1 ratio, giving 2048 by 1024.
        val result = runBlocking { EnhancementApiClient(app).enhanceImage(Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888)) }
        assertEquals(2048 to 1024, result.bitmap.width to result.bitmap.height)
        assertEquals(1, count)
    }

    @Test
    fun errorStatusAndUndecodableImageFailAndKeepTheCount() {
        signedIn("hal@example.com")
        // A backend that answers 500 at first, then an image that is no image.
        val answers = ArrayDeque(listOf(500 to "{}", 200 to "{\"imageBase64\":\"bm90IGFuIGltYWdl\"}"))
        // Port 0 lets the system choose a free loopback port.
        val backend = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        backend.createContext("/") { ex ->
            val (status, body) = answers.removeFirst()
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        backend.start()
        // setProperty returns the earlier value, which the finally block puts back.
        val standIn = System.setProperty("ixrevex.api.url", "http://localhost:${backend.address.port}/")
        try {
            for (expected in listOf("API Error: 500", "Failed to decode")) {
                try {
                    runBlocking { EnhancementApiClient(app).enhanceImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // does not swallow it.
                    fail("no exception")
                } catch (e: Exception) {
                    assert(expected in e.message!!) { e.message!! }
                }
            }
        } finally {
            backend.stop(0)
            System.setProperty("ixrevex.api.url", standIn)
        }
        assertEquals(0, count)
    }
}
