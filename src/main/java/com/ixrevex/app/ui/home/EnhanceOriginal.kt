package com.ixrevex.app.ui.home

import com.ixrevex.app.api.EnhancementApiClient

/**
 * Enhances original bitmap using the fragment's API client.
 */
private suspend fun enhanceOriginal(fragment: HomeFragment): EnhancementApiClient.EnhancementResult {
    // Throws NullPointerException if originalBitmap is null.
    return fragment.apiClient.enhanceImage(fragment.originalBitmap!!)
}
