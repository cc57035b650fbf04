/*
 * Drives a single-screen photo enhancement flow. The user picks an image, it is decoded and sent
 * to EnhancementApiClient on an IO thread while a progress overlay animates, and the result is
 * shown in a draggable before/after comparison with save and share actions. Once a stored
 * enhancement count reaches FREE_LIMIT, a rewarded ad runs alongside the request. In that case
 * tryShowResultIfReady reveals the result only after both enhancementFinished and adFlowFinished
 * are set, in whichever order they arrive. Bitmaps live in the companion's ImageState object
 * rather than in the fragment, so a recreated view can rebuild the comparison in restoreUIState.
 * Layout and insets listeners feed containerWidth, handleHalfWidth and navSafeOffsetPx, which
 * clampHandleCenterX and alignHandle use to place the divider and handle.
 */
package com.ixrevex.app.ui.home

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.ixrevex.app.R
import com.ixrevex.app.api.EnhancementApiClient
import com.ixrevex.app.ui.BeforeAfterView
import com.ixrevex.app.ui.FullscreenImageDialog

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    companion object{
        // Free enhancements before a rewarded ad is required
        private const val FREE_LIMIT = 3
        private const val TAG = "HomeFragment"
        
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        /**
         * Process-wide holder for the current images, so they survive view recreation.
         * Setters recycle the bitmap being replaced.
         */
        private object ImageState {
            var originalBitmap: Bitmap? = null
                set(value) {
                    // Assigning the bitmap already held is skipped by the inequality check, so
                    // re-setting the current bitmap does not recycle it; any other assignment,
                    // including null, recycles the one being replaced.
                    if (field != value) {
                        field?.recycle()
                        field = value
                    }
                }
            var enhancedBitmap: Bitmap? = null
                set(value) {
                    if (field != value) {
                        field?.recycle()
                        field = value
                    }
                }
            var enhancementResult: Bitmap? = null
                set(value) {
                    if (field != value) {
                        field?.recycle()
                        field = value
                    }
                }
            /**
             * Set to true from the rewarded ad's reward callback and cleared by loadFreeImage and
             * clearAll; startEnhancementInBackground requires an ad only while it is false.
             */
            var adEarned: Boolean = false

            /**
             * Called from resetAll, so reset and both save-dialog exit paths drop all three images
             * and the reward flag; afterwards restoreUIState finds no images and shows the upload
             * state.
             */
            fun clearAll() {
                originalBitmap?.recycle()
                enhancedBitmap?.recycle()
                enhancementResult?.recycle()
                originalBitmap = null
                enhancedBitmap = null
                enhancementResult = null
                adEarned = false
            }
        }
    }

    /**
     * Ad unit identifier passed to RewardedAd.load and written to the debug log on each load.
     */
    private val TEST_AD_REWARDED = "ca-app-pub-0000000000000000/0000000000"
    
    /**
     * Created in onCreateView, so an enhancement call made before the view exists would hit an
     * uninitialized lateinit.
     */
    internal lateinit var apiClient: EnhancementApiClient
    
    /**
     * Holds a loaded ad until it is shown. It is set to null when showing ends or fails and when
     * the view is destroyed, and onResume, reset and loadFreeImage check for null before
     * requesting a new one.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * True from the start of a load until either load callback runs. It keeps overlapping loads
     * from starting and tells the ad wait loop in startEnhancementInBackground whether an ad may
     * still arrive.
     */
    private var isAdLoading = false
    
    /**
     * These three bitmap properties and adEarned forward to ImageState, so their values outlive
     * this view and this fragment instance, and every assignment goes through the recycling
     * setters there.
     */
    internal var originalBitmap: Bitmap?
        get() = ImageState.originalBitmap
        set(value) { ImageState.originalBitmap = value }
    internal var enhancedBitmap: Bitmap?
        get() = ImageState.enhancedBitmap
        set(value) { ImageState.enhancedBitmap = value }
    internal var enhancementResult: Bitmap?
        get() = ImageState.enhancementResult
        set(value) { ImageState.enhancementResult = value }
    private var adEarned: Boolean
        get() = ImageState.adEarned
        set(value) { ImageState.adEarned = value }

    /**
     * Width of the comparison container in pixels, 0 until the first global layout pass;
     * clampHandleCenterX treats 0 as not measured and then only prevents negative positions.
     */
    private var containerWidth = 0
    private var handleHalfWidth = 0f
    /**
     * Distance in pixels by which alignHandle lifts the handle above the container's vertical
     * center. It is at least 24dp and otherwise large enough to clear the bottom system bar and
     * the action buttons.
     */
    private var navSafeOffsetPx = 0f

    private lateinit var freeRoot: View
    private lateinit var btnUploadFree: Button
    private lateinit var beforeAfterContainer: FrameLayout
    private lateinit var beforeAfterView: BeforeAfterView

    private lateinit var dividerBar: View
    private lateinit var handleView: FrameLayout
    private lateinit var arrowLeft: TextView
    private lateinit var arrowRight: TextView

    private lateinit var actionButtons: LinearLayout
    private lateinit var btnReset: Button
    private lateinit var btnSave: Button
    private lateinit var btnShare: Button
    private lateinit var loadingOverlay: View

    private lateinit var enhanceProgressOverlay: FrameLayout
    private lateinit var enhanceProgressBar: ProgressBar
    private lateinit var txtEnhancePercent: TextView

    /**
     * Photo picker launcher, registered when the fragment is constructed.
     */
    private val photoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                loadFreeImage(uri)
            }
            // Re-enable button after picker closes
            btnUploadFree.isEnabled = true
        }

    private val REQUEST_IMAGE_PICK_FREE = 1001

    /**
     * Enhanced bitmap waiting for the ad flow to finish; tryShowResultIfReady takes it and nulls
     * it, so each result is published once.
     */
    private var pendingEnhancedBitmap: Bitmap? = null
    /**
     * Gate set when no ad is needed, or when the ad is dismissed, fails to load or fails to show.
     * Together with enhancementFinished it decides when tryShowResultIfReady may publish.
     */
    internal var adFlowFinished = false
    /**
     * Set only after the API result is stored in pendingEnhancedBitmap; cleared on reset and
     * whenever a new image is loaded.
     */
    private var enhancementFinished = false
    /**
     * The coroutine running the current enhancement. It is cancelled when a new one starts, on
     * reset and in onDestroyView, so a result from an abandoned request is not published into the
     * UI.
     */
    private var enhancementJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_home, container, false)

        apiClient = EnhancementApiClient(requireContext())
        // Views are bound first because the arrow colors, posts, listeners and layout measurement
        // below all dereference the lateinit view fields.
        bindViews(v)
        // Arrows are drawn in black
        try {
            arrowLeft.setTextColor(Color.BLACK)
            arrowRight.setTextColor(Color.BLACK)
        } catch (e: Exception) {
            Log.w(TAG, "Arrows not initialized: ${e.message}")
        }

        // Defer z-order calls until after layout is complete
        handleView.post {
            // Runs after the first layout pass and moves the handle and divider to the end of
            // their parent's child order, so they draw over the comparison view.
            try {
                handleView.bringToFront()
                dividerBar.bringToFront()
            } catch (e: Exception) {
                Log.w(TAG, "bringToFront failed: ${e.message}")
            }
        }

        setupListeners()
        loadRewardedAd()

        // One-shot measurement: after the first layout the listener records the sizes the slider
        // uses, then unregisters itself.
        beforeAfterContainer.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // When the fragment is no longer attached, the listener only unregisters,
                    // since requireActivity and resources would fail.
                    if (!isAdded || view == null) {
                        beforeAfterContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        return
                    }

                    containerWidth = beforeAfterContainer.width
                    handleHalfWidth = handleView.width / 2f

                    // The bottom system bar inset is read from the decor view's root insets and
                    // falls back to 0 when insets are not yet available or the lookup throws.
                    val bottomInset = try {
                        ViewCompat.getRootWindowInsets(
                            requireActivity().window.decorView
                        )?.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                        )?.bottom ?: 0
                    } catch (_: Exception) { 0 }

                    val actionHeight = actionButtons.height
                    // Use a safe density fallback when resources.displayMetrics may be null
                    val dm = this@HomeFragment.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
                    val fallbackDp = 24f * dm.density
                    // Example with density 2.75, a 48px bottom inset and 150px action buttons: 48
                    // + 150 + 22 = 220px, which beats the 66px fallback, so the handle is raised
                    // 220px.
                    navSafeOffsetPx = maxOf(
                        fallbackDp,
                        (bottomInset + actionHeight + dpToPxSafe(8)).toFloat()
                    )

                    beforeAfterContainer.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            }
        )

        return v
    }

    /** Decodes a Bitmap from the given Uri. */
    private fun decodeUri(uri: Uri): Bitmap? {
        // Decodes at full resolution. It returns null when the stream cannot be opened or
        // BitmapFactory cannot decode it, and loadFreeImage stores that null as the original
        // image.
        val ins = requireContext().contentResolver.openInputStream(uri)
        val bmp = BitmapFactory.decodeStream(ins)
        ins?.close()
        return bmp
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The insets listener is installed before restoring state, so navSafeOffsetPx is refreshed
        // on the next insets dispatch.
        applyInsets(view)
        // Restore UI state
        restoreUIState()

        // Ensure overlap elements stay on top (post to be safe)
        beforeAfterContainer.post {
            // Repeats the onCreateView reordering after restoreUIState may have made the
            // comparison container visible.
            try {
                handleView.bringToFront()
                dividerBar.bringToFront()
            } catch (e: Exception) {
                Log.w(TAG, "bringToFront failed: ${e.message}")
            }
        }
    }

    /**
     * The ad's content callback is detached so a later dismissal does not call into this destroyed
     * view; the images in ImageState stay for the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        enhancementJob?.cancel()
        rewardedAd?.fullScreenContentCallback = null
        rewardedAd = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Reload ad if needed when resuming
        if (rewardedAd == null && !isAdLoading) {
            loadRewardedAd()
        }
    }

    private fun restoreUIState() {
        // The comparison is rebuilt only when both the original and the enhanced image survive. An
        // original without a result, as after an enhancement that did not finish, falls back to
        // the upload state.
        if (originalBitmap != null && enhancedBitmap != null) {
            beforeAfterView.setBitmaps(originalBitmap!!, enhancedBitmap!!)
            beforeAfterContainer.visibility = View.VISIBLE
            btnUploadFree.visibility = View.GONE
            actionButtons.visibility = View.VISIBLE

            // Allow tapping to open fullscreen
            beforeAfterContainer.setOnClickListener {
                enhancedBitmap?.let { openFullscreen(it) }
            }

            // Post to ensure layout is complete before moving slider
            beforeAfterContainer.post {
                // Width is read inside a post so it is the laid-out width. The slider starts
                // centered, for example at 540px in a 1080px container, then is clamped so the
                // handle stays inside.
                val centerX = beforeAfterContainer.width / 2f
                val clampedX = clampHandleCenterX(centerX)
                beforeAfterView.moveSlider(clampedX)
                alignHandle(clampedX)
            }
        } else {
            beforeAfterContainer.visibility = View.GONE
            btnUploadFree.visibility = View.VISIBLE
            actionButtons.visibility = View.GONE
        }
    }

    private fun bindViews(v: View) {
        freeRoot = v.findViewById(R.id.freeContentRoot)
        btnUploadFree = v.findViewById(R.id.btnUploadFree)

        beforeAfterContainer = v.findViewById(R.id.beforeAfterContainer)
        beforeAfterView = v.findViewById(R.id.beforeAfterView)
        dividerBar = v.findViewById(R.id.dividerBar)
        handleView = v.findViewById(R.id.handle)
        arrowLeft = v.findViewById(R.id.arrowLeft)
        arrowRight = v.findViewById(R.id.arrowRight)

        actionButtons = v.findViewById(R.id.actionButtons)
        btnReset = v.findViewById(R.id.btnReset)
        btnSave = v.findViewById(R.id.btnSave)
        btnShare = v.findViewById(R.id.btnShare)
        loadingOverlay = v.findViewById(R.id.loadingOverlay)

        // Progress overlay
        enhanceProgressOverlay = v.findViewById(R.id.enhanceProgressOverlay)
        enhanceProgressBar = v.findViewById(R.id.enhanceProgressBar)
        txtEnhancePercent = v.findViewById(R.id.txtEnhancePercent)
    }

    private fun setupListeners() {
        btnUploadFree.setOnClickListener {
            pickImage(REQUEST_IMAGE_PICK_FREE)
        }

        // Touch-down position, shared through the closure with the gesture's later events and used
        // to tell a tap from a drag.
        var downX = 0f
        beforeAfterContainer.setOnTouchListener { _, ev ->
            val rawX = ev.x
            // Down and move events both reposition the slider and return true; consuming the down
            // event is what lets the view receive the rest of the gesture.
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) downX = rawX
                    if (containerWidth <= 0) {
                        // Until the global layout listener has run, the width is read after the
                        // next layout, so later moves are clamped at both edges.
                        beforeAfterContainer.post {
                            containerWidth = beforeAfterContainer.width
                        }
                    }
                    val centerX = clampHandleCenterX(rawX)
                    beforeAfterView.moveSlider(centerX)
                    alignHandle(centerX)
                    true
                }
                // A touch that ends where it began is a tap: the click listener opens full screen.
                MotionEvent.ACTION_UP -> {
                    // With a touch slop of 24px, a finger that lifts 10px from where it went down
                    // counts as a tap and fires the container's click listener. A 30px difference
                    // counts as a drag and does nothing more.
                    if (abs(rawX - downX) < ViewConfiguration.get(requireContext()).scaledTouchSlop) {
                        beforeAfterContainer.performClick()
                    }
                    true
                }
                // Cancel is consumed and leaves the slider where the last move put it.
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }

        btnReset.setOnClickListener {
            resetAll()
            // resetAll does not touch rewardedAd, so a new ad is requested here only when none is
            // held or loading.
            if (rewardedAd == null && !isAdLoading) {
                loadRewardedAd()
            }
        }

        btnSave.setOnClickListener {
            // saveImage suspends, so it runs in the view lifecycle scope and stops if the view is
            // destroyed mid-save.
            viewLifecycleOwner.lifecycleScope.launch {
                enhancedBitmap?.let { saveImage(it) }
            }
        }

        btnShare.setOnClickListener {
            enhancedBitmap?.let { shareImage(it) }
        }
    }

    private fun applyInsets(root: View) {
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

            // The padding values other than the bottom are raw pixels; the bottom padding lifts
            // the buttons above the system bar.
            actionButtons.setPadding(24, 12, 24, navBottom)
            // Overwrites the value from the global layout listener on each insets dispatch. If the
            // action buttons have not been measured yet, their height is 0 and the 24dp floor may
            // win.
            navSafeOffsetPx = maxOf(
                dpToPxSafe(24).toFloat(),
                actionButtons.height + navBottom.toFloat() + dpToPxSafe(8).toFloat()
            )
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun resetAll() {
        // Images, job, both gates and the pending bitmap are reset together. Afterwards,
        // tryShowResultIfReady returns early until a new enhancement sets enhancementFinished
        // again.
        ImageState.clearAll()
        enhancementJob?.cancel()
        enhancementJob = null
        enhancementFinished = false
        adFlowFinished = false
        pendingEnhancedBitmap = null

        beforeAfterContainer.visibility = View.GONE
        btnUploadFree.visibility = View.VISIBLE
        actionButtons.visibility = View.GONE
        showLoading(false)
        hideProgressOverlay()
    }

    /**
     * Opens the photo picker; the upload button is re-enabled shortly afterwards.
     */
    private fun pickImage(req: Int) {
        // The button is disabled so a double tap cannot open two pickers. The picker callback and
        // the 800ms timer below each re-enable it, whichever comes first.
        btnUploadFree.isEnabled = false
        photoPickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
        // Re-enable button after a short delay so it doesn't stay stuck
        viewLifecycleOwner.lifecycleScope.launch {
            delay(800)
            // isAdded is checked because the delay can outlast the fragment's attachment.
            if (isAdded) btnUploadFree.isEnabled = true
        }
    }

    private fun loadFreeImage(uri: Uri) {
        // Assigning the new original recycles the previous one, and the two nulls that follow
        // recycle any earlier result.
        originalBitmap = decodeUri(uri)
        enhancedBitmap = null
        enhancementResult = null
        adEarned = false
        actionButtons.visibility = View.GONE
        // Both gates and the pending result are cleared before any work starts, so neither the ad
        // callbacks nor the new request can meet a stale flag left from the last image.
        enhancementFinished = false
        adFlowFinished = false
        pendingEnhancedBitmap = null

        btnUploadFree.visibility = View.GONE

        // Show progress overlay
        showProgressOverlay()
        // Runs alongside the animation in startActualEnhancementParallel; both loops write to the
        // same bar.
        startFakeProgressAnimation()

        // Load ad if not loaded
        if (rewardedAd == null && !isAdLoading) {
            // Requesting the ad here gives it time to load before startEnhancementInBackground
            // decides whether one is needed.
            loadRewardedAd()
        }

        // Start enhancement in background
        startEnhancementInBackground()
    }

    /**
     * Shows fake progress from 0 to 20% for initial feedback
     */
    private fun startFakeProgressAnimation() {
        // Each step waits 50ms and adds 1 to 3 points, capped at 20. The loop therefore ends after
        // 7 to 20 steps, roughly 0.35 to 1 second, or earlier if the fragment detaches.
        viewLifecycleOwner.lifecycleScope.launch {
            var fake = 0
            while (fake < 20 && isAdded) {
                delay(50)
                fake += (1..3).random()
                if (fake > 20) fake = 20
                updateProgress(fake)
            }
        }
    }

    /**
     * Handle back press - ask to exit if no image is loaded, otherwise show save dialog
     */
    fun handleBackPress() {
        // If there's no image, ask whether to exit
        if (originalBitmap == null && enhancedBitmap == null && enhancementResult == null) {
            // With no original, enhanced or result image there is nothing to save, so only an exit
            // confirmation is offered; any held image leads to the save dialog instead.
            showNeonSimpleExitDialog()
            return
        }

        // If there's an image, show save dialog
        showNeonSaveExitDialog()
    }

    private fun showNeonSimpleExitDialog() {
        // The dialog is built entirely in code from theme colors, so it needs an attached context
        // and returns silently otherwise.
        if (!isAdded) return
        val ctx = requireContext()

        // Container
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(ctx, R.color.bg_card))
                cornerRadius = dpToPxSafe(12).toFloat()
                setStroke(dpToPxSafe(2), ContextCompat.getColor(ctx, R.color.neon_green))
            }
            setPadding(dpToPxSafe(20), dpToPxSafe(18), dpToPxSafe(20), dpToPxSafe(18))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Title: larger + brighter
        val title = TextView(ctx).apply {
            text = "Exit app"
            // use green color to match theme
            setTextColor(ContextCompat.getColor(ctx, R.color.neon_green))
            textSize = 20f
            setPadding(0, 0, 0, dpToPxSafe(8))
        }

        val message = TextView(ctx).apply {
            text = "Are you sure you wanna exit?"
            setTextColor(ContextCompat.getColor(ctx, R.color.white))
            textSize = 15f
            setPadding(0, 0, 0, dpToPxSafe(12))
        }

        // Buttons row: No (outlined) and Yes (filled)
        val btnRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }

        val btnNo = Button(ctx).apply {
            text = "No"
            setBackgroundResource(R.drawable.neon_outline_button)
            setTextColor(ContextCompat.getColor(ctx, R.color.neon_green))
        }

        val btnClose = Button(ctx).apply {
            text = "Yes"
            setBackgroundResource(R.drawable.bg_button_neon)
            setTextColor(ContextCompat.getColor(ctx, R.color.black))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dpToPxSafe(12) }
        }

        btnRow.addView(btnNo)
        btnRow.addView(btnClose)

        container.addView(title)
        container.addView(message)
        container.addView(btnRow)

        // Show dialog
        val dialog = AlertDialog.Builder(ctx, R.style.NeonDialog)
            .setView(container)
            .create()
        // A back press dismisses the dialog without exiting.
        dialog.setCancelable(true)
        dialog.show()
        dialog.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
            // The transparent window background leaves the rounded, outlined card drawable as the
            // only visible frame.
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        btnNo.setOnClickListener { dialog.dismiss() }
        btnClose.setOnClickListener {
            dialog.dismiss()
            // This path finishes without resetAll, which matches its only caller's condition that
            // no image is held.
            requireActivity().finish()
        }
    }

    /**
     * Shows the neon-style save/exit dialog.
     */

    private fun showNeonSaveExitDialog() {
        // Shown whenever any image is held; the three buttons differ in whether the enhanced image
        // is saved and whether the activity finishes.
        if (!isAdded) return
        val ctx = requireContext()

        // Root container
        val outer = FrameLayout(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The outer frame paints a semi-transparent backdrop and padding around the centered
            // card.
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.black_transparent_50))
            setPadding(dpToPxSafe(24), dpToPxSafe(24), dpToPxSafe(24), dpToPxSafe(24))
        }

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(ctx, R.color.bg_card))
                cornerRadius = dpToPxSafe(12).toFloat()
                setStroke(dpToPxSafe(2), ContextCompat.getColor(ctx, R.color.neon_green))
            }
            setPadding(dpToPxSafe(20), dpToPxSafe(24), dpToPxSafe(20), dpToPxSafe(24))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        val title = TextView(ctx).apply {
            text = "Leave enhancement"
            setTextColor(ContextCompat.getColor(ctx, R.color.neon_green))
            textSize = 18f
            setPadding(0, 0, 0, dpToPxSafe(12))
        }

        val message = TextView(ctx).apply {
            text = "Do you want to save before exiting?"
            setTextColor(ContextCompat.getColor(ctx, R.color.white))
            textSize = 14f
            setPadding(0, 0, 0, dpToPxSafe(20))
        }

        // Buttons row
        val btnRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPxSafe(72)
            )
            gravity = Gravity.CENTER_VERTICAL
            // Three buttons with zero width and weight 1 each split the row into equal thirds,
            // less the 8dp start margins.
            weightSum = 3f
        }

        val btnSaveStay = Button(ctx).apply {
            text = "SAVE &\nSTAY"
            setBackgroundResource(R.drawable.bg_button_neon)
            setTextColor(ContextCompat.getColor(ctx, R.color.black))
            textSize = 11f
            gravity = Gravity.CENTER
            minHeight = dpToPxSafe(52)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val btnSaveExit = Button(ctx).apply {
            text = "SAVE &\nEXIT"
            setBackgroundResource(R.drawable.bg_button_neon)
            setTextColor(ContextCompat.getColor(ctx, R.color.black))
            textSize = 11f
            gravity = Gravity.CENTER
            minHeight = dpToPxSafe(52)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = dpToPxSafe(8) }
        }

        val btnExit = Button(ctx).apply {
            text = "EXIT"
            setBackgroundResource(R.drawable.neon_outline_button)
            setTextColor(ContextCompat.getColor(ctx, R.color.neon_green))
            textSize = 11f
            gravity = Gravity.CENTER
            minHeight = dpToPxSafe(52)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = dpToPxSafe(8) }
        }

        btnRow.addView(btnSaveStay)
        btnRow.addView(btnSaveExit)
        btnRow.addView(btnExit)

        card.addView(title)
        card.addView(message)
        card.addView(btnRow)
        outer.addView(card)

        val dialog = AlertDialog.Builder(ctx, R.style.NeonDialog)
            .setView(outer)
            .create()
        dialog.setCancelable(true)
        dialog.show()
        dialog.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // SAVE & STAY
        btnSaveStay.setOnClickListener {
            // The dialog is dismissed at once while the save continues in the view lifecycle
            // scope; without an enhanced image nothing is saved and no message appears.
            viewLifecycleOwner.lifecycleScope.launch {
                enhancedBitmap?.let { saveImage(it) }
            }
            dialog.dismiss()
        }

        // SAVE & EXIT
        btnSaveExit.setOnClickListener {
            // The save is awaited before resetAll, which recycles the bitmaps, so the image is
            // written before it is released. The activity finishes only if the fragment is still
            // attached after saving.
            viewLifecycleOwner.lifecycleScope.launch {
                enhancedBitmap?.let { saveImage(it) }
                dialog.dismiss()
                // As with Exit, the process-wide images are cleared before finishing.
                if (isAdded) {
                    resetAll()
                    requireActivity().finish()
                }
            }
        }

        // EXIT
        btnExit.setOnClickListener {
            // Images are cleared before finishing, so a new instance in the same process starts at
            // the upload state instead of restoring the comparison.
            resetAll()
            dialog.dismiss()
            requireActivity().finish()
        }
    }

    private fun loadRewardedAd() {
        // A call while a load is pending is ignored, so at most one load is outstanding per
        // fragment.
        if (isAdLoading) return
        isAdLoading = true
        Log.d(TAG, "🔄 Starting to load rewarded ad...")
        Log.d(TAG, "Ad Unit ID: $TEST_AD_REWARDED")

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            requireContext(),
            TEST_AD_REWARDED,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    isAdLoading = false
                    Log.d(TAG, "✅ Rewarded ad loaded successfully")
                }

                // A failed load opens the ad gate, so the result is shown without an ad instead of
                // waiting for one that will not come.
                override fun onAdFailedToLoad(err: LoadAdError) {
                    rewardedAd = null
                    isAdLoading = false
                    Log.e(TAG, "❌ Ad failed: code=${err.code}, domain=${err.domain}, msg=${err.message}")

                    // Mark ad flow as finished (failed is OK, continue without ad)
                    adFlowFinished = true
                    // If the enhancement has already finished, this call publishes the result.
                    tryShowResultIfReady()
                }
            }
        )
    }

    /**
     * Starts enhancement in background.
     * Checks ad requirements and starts real API call with progress updates.
     */
    private fun startEnhancementInBackground() {
        if (!isAdded || originalBitmap == null) return
        enhancementJob?.cancel()

        // The job first checks whether an ad is needed and then starts the request; every path,
        // including errors, ends in startActualEnhancementParallel.
        enhancementJob = viewLifecycleOwner.lifecycleScope.launch {
            // Check if ad should be shown based on enhancement count
            try {
                // A missing preferences key counts as 0 enhancements.
                val prefs = requireContext().getSharedPreferences(
                    "ixrevex_enhancement_prefs",
                    Context.MODE_PRIVATE
                )
                val count = prefs.getInt("enhancement_count", 0)
                // Example with FREE_LIMIT 3: counts 0 to 2 skip the ad, while 3 or more require
                // one unless adEarned is already set.
                val shouldShow = count >= FREE_LIMIT
                
                Log.d(TAG, "📊 Count: $count, Show ad: $shouldShow")
                
                if (shouldShow && !adEarned) {
                    // The gate is closed explicitly, so a result that finishes first waits in
                    // pendingEnhancedBitmap.
                    adFlowFinished = false

                    if (rewardedAd == null && !isAdLoading) loadRewardedAd()

                    // If ad already loaded, show it right away; otherwise wait for it to load
                    if (rewardedAd != null) {
                        Log.d(TAG, "📺 Ad already loaded, showing immediately")
                        showRewardedAdOnly()
                    } else {
                        // wait for the ad without blocking the enhancement
                        launch {
                            // Polls every 100ms until an ad arrives, the load ends without one, or
                            // the fragment detaches. An ad is then shown only if one arrived and
                            // the gate is still closed.
                            while (rewardedAd == null && isAdLoading && isAdded) {
                                delay(100)
                            }
                            if (isAdded && rewardedAd != null && !adFlowFinished) {
                                showRewardedAdOnly()
                            }
                        }
                    }
                } else {
                    // No ad is needed, so the ad gate opens at once and the result appears as soon
                    // as the request finishes.
                    adFlowFinished = true
                    // Show count toast if not showing ad
                    val remaining = FREE_LIMIT - count
                    // Example: count 1 gives remaining 2 and a toast. A remaining value of 0 or
                    // less shows nothing.
                    if (isAdded && remaining > 0) {
                        Toast.makeText(
                            requireContext(),
                            "🎁 $remaining free enhancements remaining!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                
                startActualEnhancementParallel()
            } catch (e: Exception) {
                Log.e(TAG, "Error checking ad status: ${e.message}")
                // Any exception while reading preferences or starting the ad opens the gate, so
                // the enhancement still runs and publishes without an ad.
                adFlowFinished = true
                startActualEnhancementParallel()
            }
        }
    }

    /**
     * Show the rewarded ad
     */
    private fun showRewardedAdOnly() {
        // The property is read once into a local, so the ad that was checked is the ad that is
        // shown.
        val ad = rewardedAd
        if (ad == null) {
            Log.w(TAG, "showRewardedAdOnly called but ad is null")
            adFlowFinished = true
            tryShowResultIfReady()
            return
        }

        // The content callback is attached before show, so both dismissal and show failure clear
        // the ad, open the gate, request the next ad and retry publishing.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "📺 Ad showed")
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "✅ Ad dismissed - setting adFlowFinished=true")
                rewardedAd = null
                // Dismissal opens the gate whether or not the reward callback ran, so the result
                // is shown either way.
                adFlowFinished = true
                if (isAdded) {
                    loadRewardedAd()
                    tryShowResultIfReady()
                }
            }

            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                Log.e(TAG, "❌ Ad failed to show: ${err.message}")
                rewardedAd = null
                adFlowFinished = true
                if (isAdded) {
                    loadRewardedAd()
                    tryShowResultIfReady()
                }
            }
        }

        try {
            val act = activity
            if (act == null) {
                Log.w(TAG, "Fragment not attached, can't show ad")
                adFlowFinished = true
                tryShowResultIfReady()
                return
            }
            
            // The reward listener only records adEarned; releasing the result is left to the
            // dismissal callback.
            ad.show(act) { reward ->
                Log.d(TAG, "💰 Reward earned: ${reward.amount} ${reward.type}")
                adEarned = true
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception showing ad: ${e.message}")
            adFlowFinished = true
            tryShowResultIfReady()
        }
    }

    /**
     * Runs the enhancement request while animating progress, then
     * hands the result to tryShowResultIfReady.
     */
    private fun startActualEnhancementParallel() {
        // Runs the API call on the IO dispatcher while a child coroutine animates progress. On
        // success it stores the result and sets enhancementFinished; on failure it hides the
        // overlay and shows the upload button again.
        if (!isAdded || originalBitmap == null) return

        // Start from 0% and keep the UI visible immediately
        updateProgress(0)

        enhancementJob?.cancel()
        enhancementJob = viewLifecycleOwner.lifecycleScope.launch {
            // Animate progress in background while the API runs
            val progressJob = launch {
                // Each step waits 80 to 160ms and adds 1 to 3 points, stopping at 95. The bar
                // reaches 95% after roughly 32 to 95 steps, about 2.6 to 15 seconds, unless the
                // API returns first.
                var pct = 0
                while (pct < 95 && isAdded) {
                    delay((80..160).random().toLong())
                    pct += (1..3).random()
                    if (pct > 95) pct = 95
                    updateProgress(pct)
                }
            }

            try {
                // The request runs on IO so the main thread stays free while the API works.
                val result = withContext(Dispatchers.IO) {
                    // Call the enhancement API with the original image
                    apiClient.enhanceImage(originalBitmap!!)
                }

                // Stop progress animation and ensure 100% shown
                progressJob.cancel()
                // If the fragment detached during the request, the result is dropped without
                // touching views.
                if (!isAdded) return@launch
                updateProgress(100)
                delay(200) // brief pause so user sees 100%

                pendingEnhancedBitmap = result.bitmap
                // The bitmap is stored before the flag is set, so tryShowResultIfReady, whether
                // called here or later by an ad callback, finds it.
                enhancementFinished = true

                tryShowResultIfReady()
            } catch (e: Exception) {
                // A cancelled job (reset or exit) is no failure.
                if (e is CancellationException) throw e
                if (!isAdded) return@launch
                hideProgressOverlay()
                Toast.makeText(
                    requireContext(),
                    "❌ Enhancement failed: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
                Log.e(TAG, "Enhancement error", e)
                // The upload button returns so another image can be picked; the original stays in
                // ImageState and enhancementFinished stays false.
                btnUploadFree.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Checks if BOTH enhancement is finished AND ad flow is complete.
     * Only shows result when both conditions are true.
     */
    internal fun tryShowResultIfReady() {
        // Join point called from both the enhancement coroutine and the ad callbacks. The first
        // caller usually finds one gate closed and returns, and the second publishes; nothing
        // happens when the fragment is detached, either gate is closed, or no bitmap is pending.
        Log.d(TAG, "🔍 tryShowResultIfReady: isAdded=$isAdded enhancement=$enhancementFinished adFlow=$adFlowFinished pending=${pendingEnhancedBitmap != null}")
        
        if (!isAdded) return
        if (!enhancementFinished) {
            Log.d(TAG, "⏳ Enhancement not finished")
            return
        }
        if (!adFlowFinished) {
            Log.d(TAG, "⏳ Ad flow not finished")
            return
        }

        val resultBmp = pendingEnhancedBitmap ?: run {
            Log.w(TAG, "⚠️ No pending bitmap")
            return
        }
        // Cleared before publishing, so a further call, such as a late ad callback, finds nothing
        // pending and does nothing.
        pendingEnhancedBitmap = null

        Log.d(TAG, "✅ Both complete - showing result")

        // Both properties end up pointing to the same bitmap; each setter recycles its own
        // previous bitmap when it differs.
        enhancedBitmap = resultBmp
        enhancementResult = resultBmp

        // Hide progress overlay
        hideProgressOverlay()

        // Show before/after
        beforeAfterView.setBitmaps(originalBitmap!!, enhancedBitmap!!)
        beforeAfterContainer.visibility = View.VISIBLE
        btnUploadFree.visibility = View.GONE
        actionButtons.visibility = View.VISIBLE

        beforeAfterContainer.post {
            // Layout may complete after the fragment detaches, so the post checks again before
            // measuring.
            if (!isAdded) return@post
            val centerX = beforeAfterContainer.width / 2f
            val clampedX = clampHandleCenterX(centerX)
            beforeAfterView.moveSlider(clampedX)
            alignHandle(clampedX)
        }

        // A tap on the comparison, detected by the touch listener's slop test, opens the enhanced
        // image full screen.
        beforeAfterContainer.setOnClickListener {
            enhancedBitmap?.let { openFullscreen(it) }
        }

        handleView.bringToFront()
        dividerBar.bringToFront()

        Toast.makeText(requireContext(), "Enhancement Complete!", Toast.LENGTH_SHORT).show()
        
    }

    /**
     * Updates the progress bar and percentage text.
     */
    internal fun updateProgress(pct: Int) {
        // pct is shown as given. Callers keep it within 0 to 100: the animations cap at 20 and 95,
        // and success sets 100.
        if (!isAdded) return
        enhanceProgressBar.progress = pct
        txtEnhancePercent.text = "$pct%"
    }

    /**
     * Saves the bitmap as a JPEG into Pictures/IXREVEX.
     */
    internal suspend fun saveImage(bitmap: Bitmap) {
        // The whole save runs on IO. The success and failure toasts switch back to Main and check
        // isAdded, because the fragment may detach while the file is written.
        withContext(Dispatchers.IO) {
            try {
                // The millisecond timestamp gives saves made in different milliseconds distinct
                // names.
                val filename = "IXREVEX_${System.currentTimeMillis()}.jpg"
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/IXREVEX")
                }
                // The insert creates a MediaStore entry under Pictures/IXREVEX; a null result is
                // reported as a failed save.
                val uri = requireContext().contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                )
                if (uri == null) {
                    withContext(Dispatchers.Main) {
                        if (isAdded) Toast.makeText(requireContext(), "❌ Failed to save", Toast.LENGTH_SHORT).show()
                    }
                    return@withContext
                }
                // Writes a JPEG at quality 95; use closes the stream after compression even if
                // compress throws.
                requireContext().contentResolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
                withContext(Dispatchers.Main) {
                    if (isAdded) Toast.makeText(requireContext(), "✅ Saved to gallery", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving", e)
                withContext(Dispatchers.Main) {
                    if (isAdded) Toast.makeText(requireContext(), "❌ Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun shareImage(bitmap: Bitmap) {
        // Inserting and writing run on IO, then the chooser starts on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val filename = "IXREVEX_share_${System.currentTimeMillis()}.jpg"
                // Sharing writes its own copy into Pictures/IXREVEX, so every share adds a gallery
                // entry.
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/IXREVEX")
                }
                // A null insert result ends the share silently, with no toast.
                val uri = withContext(Dispatchers.IO) {
                    requireContext().contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
                    )
                } ?: return@launch
                withContext(Dispatchers.IO) {
                    requireContext().contentResolver.openOutputStream(uri)?.use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                    }
                }
                // The fragment may detach during the IO work, and startActivity needs it attached.
                if (!isAdded) return@launch
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant lets the receiving app open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(intent, "Share enhanced image"))
            } catch (e: Exception) {
                Log.e(TAG, "Error sharing", e)
                if (isAdded) Toast.makeText(requireContext(), "❌ Failed to share", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openFullscreen(bitmap: Bitmap) {
        if (!isAdded) return
        // The dialog receives the bitmap object itself and is shown through the parent fragment
        // manager.
        val dialog = FullscreenImageDialog(bitmap)
        dialog.show(parentFragmentManager, "FullscreenImageDialog")
    }

    private fun showLoading(show: Boolean) {
        if (!isAdded) return
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showProgressOverlay() {
        if (!isAdded) return
        enhanceProgressOverlay.visibility = View.VISIBLE
        updateProgress(0)
    }

    private fun hideProgressOverlay() {
        if (!isAdded) return
        // Resetting the bar and text here means the next overlay does not flash the last
        // percentage.
        enhanceProgressOverlay.visibility = View.GONE
        enhanceProgressBar.progress = 0
        txtEnhancePercent.text = "0%"
    }

    // Helper to convert dp to px without depending on a View being attached
    private fun dpToPxSafe(dp: Int): Int {
        // Converts with the fragment's display metrics and truncates, for example 8dp at density
        // 2.75 gives 22px. If resources throws because the fragment is not attached, the system
        // display metrics are used instead.
        return try {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                resources.displayMetrics
            ).toInt()
        } catch (_: Exception) {
            (dp * Resources.getSystem().displayMetrics.density).toInt()
        }
    }

    private fun clampHandleCenterX(rawX: Float): Float {
        // Before containerWidth is known, only negative positions are clamped, for example -15
        // becomes 0.
        if (containerWidth <= 0) return max(0f, rawX)
        val minX = handleHalfWidth
        val maxX = containerWidth - handleHalfWidth
        // Example with a 1080px container and a 40px half-handle: 10 becomes 40, 600 stays 600 and
        // 1070 becomes 1040, which keeps the whole handle inside the container.
        return min(max(rawX, minX), maxX)
    }

    private fun alignHandle(xCenter: Float) {
        // The divider is centered on xCenter by shifting it left by half its width.
        dividerBar.translationX = xCenter - dividerBar.width / 2f

        val baseY = (beforeAfterContainer.height / 2f) - handleView.height / 2f
        // Example: a 1200px container and an 80px handle give baseY 560. A 220px offset moves the
        // handle to 340, and any offset over 560 pins it at 0.
        val y = (baseY - navSafeOffsetPx).coerceAtLeast(0f)

        handleView.translationX = xCenter - handleView.width / 2f
        handleView.translationY = y

        // Ensure handle + divider stay above overlays
        handleView.bringToFront()
        dividerBar.bringToFront()
    }
}
