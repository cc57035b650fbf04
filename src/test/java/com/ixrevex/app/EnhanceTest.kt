/*
 * Runs the whole enhancement flow from Home: pick a photo, wait for the completion toast, then
 * check the comparison views, the stored count and the HomeFragment log for ad events. The count
 * set before picking chooses the path. At 0 no reward is earned; at 3 an ad must be dismissed
 * before the result appears. Setting ads.stub.fill to false makes ad loads fail. tearDown clears
 * that property along with the session and the kept images.
 */
package com.ixrevex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import com.ixrevex.app.ui.home.HomeFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnhanceTest {
    @After
    fun tearDown() {
        Host.signOut()
        Host.clearImages()
        System.clearProperty("ads.stub.fill")
    }

    /** Home after signing in (or with no session), with [count] enhancements already used. */
    private fun home(email: String?, count: Int): MainActivity {
        // With no address, launch still runs for its setup, but MainActivity gets a null intent
        // and no session exists.
        val intent = if (email != null) Host.signIn(email) else null.also { Host.launch() }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // commit writes at once, so the count is in place before the photo is picked.
        main.getSharedPreferences("ixrevex_enhancement_prefs", Context.MODE_PRIVATE).edit()
            .putInt("enhancement_count", count).commit()
        return main
    }

    /** Taps upload and answers the photo picker with a dull grey JPEG. */
    private fun pick(main: MainActivity): Bitmap {
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Channels stay in narrow bands: red 100 to 131, green 110, blue 120 to 143.
        for (x in 0 until 64) for (y in 0 until 48) photo.setPixel(x, y, Color.rgb(100 + x / 2, 110, 120 + y / 2))
        val file = File(main.cacheDir, "photo.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        main.findViewById<Button>(R.id.btnUploadFree).performClick()
        // The picker started by the upload button is answered with the JPEG's file Uri.
        val picker = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return photo
    }

    private fun MainActivity.home() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as HomeFragment

    private fun awaitResult(main: MainActivity): Bitmap {
        // takeIf turns false into null, so the wait continues until the toast has shown.
        Host.waitFor { ShadowToast.showedToast("Enhancement Complete!").takeIf { it } }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.beforeAfterContainer).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.actionButtons).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.enhanceProgressOverlay).visibility)
        return main.home().enhancedBitmap!!
    }

    /**
     * Gives the index of the first HomeFragment log line containing the text, or -1; comparing
     * indexes checks the order of events.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("HomeFragment").indexOfFirst { text in it.msg }

    @Test
    fun freeEnhancementShowsRemainingThenStretchedResult() {
        val main = home("dee@example.com", 0)
        pick(main)
        assertTrue(ShadowToast.showedToast("🎁 3 free enhancements remaining!"))
        val result = awaitResult(main)
        // The stand-in stretched the dull photo's channels over the full range.
        assertTrue(Color.red(result.getPixel(0, 0)) < 40 && Color.red(result.getPixel(63, 0)) > 215)
        assertEquals(1, main.getSharedPreferences("ixrevex_enhancement_prefs", Context.MODE_PRIVATE).getInt("enhancement_count", 0))
        // -1 means no reward was logged at a count of 0.
        assertEquals(-1, logged("Reward earned"))
    }

    @Test
    fun fromThirdEnhancementTheAdIsDismissedBeforeTheResultShows() {
        val main = home("eve@example.com", 3)
        pick(main)
        awaitResult(main)
        assertTrue(logged("Reward earned") >= 0)
        assertTrue(logged("Ad dismissed") < logged("Both complete"))
    }

    @Test
    fun adThatLoadsOnlyAfterEnhancementStartsIsShownBeforeTheResult() {
        System.setProperty("ads.stub.fill", "false")
        val main = home("gus@example.com", 3)
        // The first ad load fails. Clearing the property lets a later load succeed, and that ad
        // must still come before the result.
        Host.waitFor { logged("Ad failed").takeIf { it >= 0 } }
        System.clearProperty("ads.stub.fill")
        pick(main)
        awaitResult(main)
        assertTrue(logged("Ad dismissed") in 0 until logged("Both complete"))
    }

    @Test
    fun failedAdLoadLetsTheResultThrough() {
        System.setProperty("ads.stub.fill", "false")
        val main = home("fay@example.com", 3)
        pick(main)
        awaitResult(main)
        // With every load failing, the result still arrives and no reward is logged.
        assertTrue(logged("Ad failed") >= 0 && logged("Reward earned") == -1)
    }

    @Test
    fun withoutSessionEnhancementFailsAndUploadReturns() {
        val main = home(null, 0)
        pick(main)
        // Without a session the request fails, and Home returns to its upload state.
        Host.waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { "Enhancement failed" in it } }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnUploadFree).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.enhanceProgressOverlay).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.beforeAfterContainer).visibility)
    }
}
