/*
 * Exercises Home's result screen without signing in: the before/after slider, the fullscreen zoom
 * dialog, saving and sharing through the media store, reset, and the back-press dialogs. Home's
 * images are kept for the whole process. Setting them on a throwaway HomeFragment before building
 * MainActivity makes Home come up showing a result, and tearDown clears them again. Views are
 * drawn into bitmaps so their pixels can be read. Touches are sent as raw MotionEvents, with the
 * main looper idled so fragment transactions and dialogs take effect.
 */
package com.ixrevex.app

import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import com.ixrevex.app.ui.BeforeAfterView
import com.ixrevex.app.ui.ZoomableImageView
import com.ixrevex.app.ui.home.HomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActionsTest {
    @After
    fun tearDown() = Host.clearImages()

    /**
     * A 40 by 30 bitmap of one color; red stands for the original and blue for the enhanced image.
     */
    private fun solid(color: Int) = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Home as it comes back with an original (red) and an enhanced (blue) image, or with none. */
    private fun home(withImage: Boolean = true): MainActivity {
        // The instance is thrown away; the images it sets stay for the Home that MainActivity
        // creates.
        if (withImage) HomeFragment().run {
            originalBitmap = solid(Color.RED)
            enhancedBitmap = solid(Color.BLUE)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the pending fragment transaction so Home is in place on return.
        idle()
        return main
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Down time and event time are both 0 and no meta state is set; y defaults to 10.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float = 10f) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** Draws the view as a frame would; the before/after view learns its image bounds there. */
    private fun shot(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /**
     * Pixel at column x on the middle row.
     */
    private fun Bitmap.middle(x: Float) = getPixel(x.toInt(), height / 2)

    private fun Dialog.button(text: String): Button {
        // Searches the dialog's views depth-first for a Button whose text matches exactly; the !!
        // below fails the test when none does.
        fun find(view: View): Button? = if (view is Button && view.text == text) view
            else (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        return find(window!!.decorView)!!
    }

    private fun openFullscreen(main: MainActivity): ZoomableImageView {
        val container = main.findViewById<View>(R.id.beforeAfterContainer)
        // A down and up at the same x is a tap, not a drag, so the fullscreen dialog opens.
        touch(container, MotionEvent.ACTION_DOWN, 100f)
        touch(container, MotionEvent.ACTION_UP, 100f)
        // The dialog fragment is added by a transaction that the looper has to run first.
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("FullscreenImageDialog") as DialogFragment
        return dialog.dialog!!.findViewById(R.id.fullscreenImageView)
    }

    /**
     * Copies the image matrix into its nine values so scale and translation can be read.
     */
    private fun ZoomableImageView.matrixValues() = FloatArray(9).also { imageMatrix.getValues(it) }

    /** Home's before/after container and view, the view drawn once as the first frame would. */
    private fun compare(main: MainActivity) =
        main.findViewById<View>(R.id.beforeAfterContainer) to main.findViewById<BeforeAfterView>(R.id.beforeAfterView).also { shot(it) }

    @Test
    fun dragMovesSliderHandleAndDivider() {
        val main = home()
        val (container, view) = compare(main)
        val handle = main.findViewById<View>(R.id.handle)
        val divider = main.findViewById<View>(R.id.dividerBar)
        // The touch goes down 40 pixels right of the target and then moves to it; the handle and
        // divider follow the move, each centered on x.
        val x = container.width / 4f
        touch(container, MotionEvent.ACTION_DOWN, x + 40)
        touch(container, MotionEvent.ACTION_MOVE, x)
        // Centering means the translation is x minus half the view's width.
        assertEquals(x - handle.width / 2f, handle.translationX, 0.5f)
        assertEquals(x - divider.width / 2f, divider.translationX, 0.5f)
        val frame = shot(view)
        // Left of the divider shows the original, right of it the enhanced image.
        assertEquals(Color.RED, frame.middle(x - 3))
        assertEquals(Color.BLUE, frame.middle(x + 3))
        // A drag opens no fullscreen dialog.
        assertNull(main.supportFragmentManager.findFragmentByTag("FullscreenImageDialog"))
    }

    @Test
    fun handleStaysInsideContainerAndSliderInsideImage() {
        val main = home()
        val (container, view) = compare(main)
        val handle = main.findViewById<View>(R.id.handle)
        touch(container, MotionEvent.ACTION_DOWN, -100f)
        // A touch left of the container clamps the handle's translation at 0.
        assertEquals(0f, handle.translationX, 0.5f)
        touch(container, MotionEvent.ACTION_MOVE, container.width + 100f)
        // Past the right edge the handle stops at the container width less its own width.
        assertEquals(container.width - handle.width.toFloat(), handle.translationX, 0.5f)
        // Past the image's left edge only the after image shows; past its right edge only the before.
        view.moveSlider(-1000f)
        assertEquals(Color.BLUE, shot(view).middle(view.width / 2f - 100))
        view.moveSlider(10_000f)
        assertEquals(Color.RED, shot(view).middle(view.width / 2f + 100))
    }

    @Test
    fun tapOpensFullscreenImageThatPansAndClosesOnTap() {
        val main = home()
        val zoom = openFullscreen(main)
        // The dialog shows the same enhanced bitmap object, not a copy.
        assertSame(HomeFragment().enhancedBitmap, (zoom.drawable as BitmapDrawable).bitmap)
        val before = zoom.matrixValues()
        touch(zoom, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(zoom, MotionEvent.ACTION_MOVE, 150f, 120f)
        touch(zoom, MotionEvent.ACTION_UP, 150f, 120f)
        // A drag from (100, 100) to (150, 120) moves the image by 50 and 20.
        assertEquals(before[Matrix.MTRANS_X] + 50, zoom.matrixValues()[Matrix.MTRANS_X], 0.5f)
        assertEquals(before[Matrix.MTRANS_Y] + 20, zoom.matrixValues()[Matrix.MTRANS_Y], 0.5f)
        // A tap without movement closes the dialog.
        touch(zoom, MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(zoom, MotionEvent.ACTION_UP, 50f, 50f)
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("FullscreenImageDialog"))
    }

    @Test
    fun pinchZoomStaysBetweenOneAndFiveTimesTheFit() {
        val zoom = openFullscreen(home())
        // The scale right after opening is the fit that the zoom limits are measured from.
        val fit = zoom.matrixValues()[Matrix.MSCALE_X]
        val fingers = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun pinch(from: Float, to: Float) {
            // Pointer i sits at 150 + (2i - 1) * span / 2, so the two fingers are span apart
            // around the midpoint (150, 150).
            fun event(action: Int, span: Float, count: Int) = MotionEvent.obtain(0, 0, action, count, fingers,
                Array(count) { i -> MotionEvent.PointerCoords().apply { x = 150 + (i * 2 - 1) * span / 2; y = 150f } },
                0, 0, 1f, 1f, 0, 0, 0, 0)
            // Pointer index 1, shifted into the action, marks the second finger going down and up.
            val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
            zoom.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
            zoom.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, from, 2))
            // Ten even steps from the start span to the end span.
            for (step in 1..10) zoom.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 2))
            zoom.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, to, 2))
        }
        // The image point under the fingers' midpoint stays there: the first finger does not drag.
        val focus = floatArrayOf(150f, 150f).also { Matrix().apply { zoom.imageMatrix.invert(this) }.mapPoints(it) }
        // Spreading from 200 to 3000 asks for fifteen times the scale, which the view holds at
        // five times the fit.
        pinch(200f, 3000f)
        assertEquals(5f, zoom.matrixValues()[Matrix.MSCALE_X] / fit, 0.001f)
        zoom.imageMatrix.mapPoints(focus)
        // The same image point comes back to x 150, so the zoom was centered on the midpoint.
        assertEquals(150f, focus[0], 0.5f)
        // A new image starts again from the fit, free to zoom in.
        zoom.setImageBitmap(solid(Color.GREEN))
        idle()
        pinch(200f, 3000f)
        assertEquals(5f, zoom.matrixValues()[Matrix.MSCALE_X] / fit, 0.001f)
        // Closing from 3000 to 200 asks for a fifteenth of the scale, which is held at the fit.
        pinch(3000f, 200f)
        assertEquals(1f, zoom.matrixValues()[Matrix.MSCALE_X] / fit, 0.001f)
    }

    @Test
    fun fullscreenImageOutlivesRecreationAndStillClosesOnTap() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The images are set after the first start, so the recreation picks them up.
        HomeFragment().run {
            originalBitmap = solid(Color.RED)
            enhancedBitmap = solid(Color.BLUE)
        }
        main.recreate()
        openFullscreen(main.get())
        // The dialog fragment is restored with the activity and must still close on a tap.
        main.recreate()
        idle()
        val zoom = (main.get().supportFragmentManager.findFragmentByTag("FullscreenImageDialog") as DialogFragment)
            .dialog!!.findViewById<View>(R.id.fullscreenImageView)
        touch(zoom, MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(zoom, MotionEvent.ACTION_UP, 50f, 50f)
        idle()
        assertNull(main.get().supportFragmentManager.findFragmentByTag("FullscreenImageDialog"))
    }

    /** A media store that takes no rows. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun saveWritesJpegRowUnderPicturesIxrevexOrToastsFailure() {
        val main = home()
        main.findViewById<Button>(R.id.btnSave).performClick()
        Host.waitFor { ShadowToast.showedToast("✅ Saved to gallery").takeIf { it } }
        // Exactly one row is inserted into the external images collection.
        val row = shadowOf(main.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals("Pictures/IXREVEX", row.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/jpeg", row.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The display name is IXREVEX_ followed by digits and .jpg.
        assertTrue(row.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("IXREVEX_\\d+\\.jpg")))
        val jpeg = main.contentResolver.openInputStream(row.uri)!!.readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker, so JPEG bytes were written to the row.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })

        // Replaces the media store provider for the next save.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        main.findViewById<Button>(R.id.btnSave).performClick()
        Host.waitFor { ShadowToast.showedToast("❌ Failed to save").takeIf { it } }
    }

    @Test
    fun shareWritesCopyAndOffersItToOtherApps() {
        val main = home()
        main.findViewById<Button>(R.id.btnShare).performClick()
        // Sharing opens a chooser wrapping an ACTION_SEND of type image/jpeg.
        val chooser = Host.waitFor { shadowOf(main).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val row = shadowOf(main.contentResolver).insertStatements.single()
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared Uri is the inserted row's Uri with one more path segment.
        assertEquals(row.uri, stream.buildUpon().path(stream.path!!.substringBeforeLast('/')).build())
        assertEquals(0xD8, main.contentResolver.openInputStream(stream)!!.readBytes()[1].toInt() and 0xFF)
        assertEquals("Pictures/IXREVEX", row.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }

    @Test
    fun resetClearsImagesAndBringsUploadBack() {
        val main = home()
        // Reset hides the comparison and action buttons, shows upload again and clears both kept
        // images.
        main.findViewById<Button>(R.id.btnReset).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.beforeAfterContainer).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.actionButtons).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnUploadFree).visibility)
        // The elvis expression is null only when both images are null.
        assertNull(HomeFragment().originalBitmap ?: HomeFragment().enhancedBitmap)
    }

    @Test
    fun backWithoutImageAsksBeforeExit() {
        val main = home(withImage = false)
        main.onBackPressedDispatcher.onBackPressed()
        // No closes the dialog and keeps the activity; a second back press followed by Yes
        // finishes it.
        ShadowDialog.getLatestDialog().button("No").performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing || main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        ShadowDialog.getLatestDialog().button("Yes").performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backWithImageOffersSaveAndStaySaveAndExitOrExit() {
        var main = home()
        main.onBackPressedDispatcher.onBackPressed()
        // The button text holds a line break and is matched exactly.
        ShadowDialog.getLatestDialog().button("SAVE &\nSTAY").performClick()
        Host.waitFor { ShadowToast.showedToast("✅ Saved to gallery").takeIf { it } }
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        ShadowDialog.getLatestDialog().button("SAVE &\nEXIT").performClick()
        // Finishing is waited for rather than checked at once.
        Host.waitFor { main.isFinishing.takeIf { it } }
        // One row for each SAVE choice, two in all.
        assertEquals(2, shadowOf(main.contentResolver).insertStatements.size)

        // A fresh Home with images again; EXIT finishes without saving and drops the enhanced
        // image.
        main = home()
        main.onBackPressedDispatcher.onBackPressed()
        ShadowDialog.getLatestDialog().button("EXIT").performClick()
        assertTrue(main.isFinishing)
        assertNull(HomeFragment().enhancedBitmap)
    }
}
