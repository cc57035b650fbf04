/*
 * Saves any held image, then dismisses the dialog and finishes the activity.
 */
package com.ixrevex.app.ui.home

import androidx.appcompat.app.AlertDialog

/**
 * Saves, dismisses dialog and finishes activity.
 */
internal suspend fun neonSaveExitAction(fragment: HomeFragment, dialog: AlertDialog) {
    val toSave = fragment.enhancedBitmap ?: fragment.enhancementResult
    toSave?.let { fragment.saveImage(it) }
    // Skipped once detached, since requireActivity would throw.
    if (fragment.isAdded) {
        dialog.dismiss()
        fragment.requireActivity().finish()
    }
}
