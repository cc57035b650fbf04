/*
 * Checks the history store and the user flags under Robolectric. History is capped at fifty items,
 * newest first, with its image files kept in step. Each flag has a default that a set call
 * replaces.
 */
package com.ixrevex.app

import android.graphics.Bitmap
import com.ixrevex.app.data.HistoryManager
import com.ixrevex.app.data.UserPrefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun historyKeepsFiftyNewestFirstDeletingTheOldestImageAndClears() {
        val images = File(app.filesDir, "history_images")
        // A width of 4 + it makes every image distinct; the last one saved, photo 50, is 54 pixels
        // wide.
        repeat(51) { HistoryManager.saveToHistory(app, "photo $it", Bitmap.createBitmap(4 + it, 4, Bitmap.Config.ARGB_8888)) }
        val items = HistoryManager.loadHistory(app)
        assertEquals(50, items.size)
        assertEquals("photo 50", items.first().prompt)
        // Fifty-one saves against a cap of fifty drop photo 0, so photo 1 is last.
        assertEquals("photo 1", items.last().prompt)
        // The image folder holds exactly the kept items' files, so the dropped item's file is
        // gone.
        assertEquals(items.map { File(it.imagePath).name }.toSet(), images.list()!!.toSet())
        assertEquals(54, HistoryManager.loadBitmap(items.first())!!.width)

        HistoryManager.clearHistory(app)
        assertTrue(HistoryManager.loadHistory(app).isEmpty())
        // Clearing removes the folder itself, not only its files.
        assertFalse(images.exists())
    }

    @Test
    fun userFlagsDefaultThenKeepWhatIsSet() {
        assertFalse(UserPrefs.isProUser(app))
        assertTrue(UserPrefs.getNotificationsEnabled(app))
        assertFalse(UserPrefs.isAutoSaveEnabled(app))
        UserPrefs.setProUser(app, true)
        UserPrefs.setNotificationsEnabled(app, false)
        UserPrefs.setAutoSaveEnabled(app, true)
        assertTrue(UserPrefs.isProUser(app))
        assertFalse(UserPrefs.getNotificationsEnabled(app))
        assertTrue(UserPrefs.isAutoSaveEnabled(app))
    }
}
