package com.ixrevex.app.ui.home

import android.graphics.Bitmap
import android.net.Uri

/**
 * Compresses and writes bitmap to the provided URI. Returns true on success.
 */
private suspend fun compressToUri(
    fragment: HomeFragment,
    uri: Uri,
    bitmap: Bitmap
): Boolean? {
    // Null means the stream could not be opened; false means JPEG compression at quality 95
    // failed.
    return fragment.requireContext().contentResolver
        .openOutputStream(uri)?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
        }
}
