package com.ixrevex.app.ui.home

/**
 * Saves the enhanced preview/result image using the fragment's saveImage helper.
 * Returns Unit.
 */
internal suspend fun saveEnhancedImage(fragment: HomeFragment) {
    // Prefers enhancedBitmap; if both are null nothing is saved and no error is raised.
    val toSave = fragment.enhancedBitmap ?: fragment.enhancementResult
    toSave?.let { fragment.saveImage(it) }
}
