package com.ixrevex.app.ui

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.ixrevex.app.R

/**
 * Shows the bitmap in a zoomable view over a fullscreen black theme. A tap on the image closes the
 * dialog. When the system recreates the dialog it has no bitmap, and shows an empty view.
 */
class FullscreenImageDialog(private val image: Bitmap? = null) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_fullscreen_image)
        val zoomView: ZoomableImageView = dialog.findViewById(R.id.fullscreenImageView)
        zoomView.setImageBitmap(image)
        zoomView.setOnClickListener { dismiss() }
        return dialog
    }
}
