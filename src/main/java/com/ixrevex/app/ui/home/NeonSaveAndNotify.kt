/*
 * Saves whichever enhanced image the fragment holds, then toasts confirmation.
 */
package com.ixrevex.app.ui.home

import android.widget.Toast

/**
 * Saves and shows a toast.
 */
internal suspend fun neonSaveAndNotify(fragment: HomeFragment) {
    // With neither image set, returns before saving or toasting.
    val toSave = fragment.enhancedBitmap ?: fragment.enhancementResult ?: return
    fragment.saveImage(toSave)
    if (fragment.isAdded) Toast.makeText(fragment.requireContext(), "Saved", Toast.LENGTH_SHORT).show()
}
