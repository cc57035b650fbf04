package com.ixrevex.app.ui.home

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore

/**
 * Inserts an image into MediaStore and returns the inserted URI.
 */
private suspend fun insertImageUri(
    fragment: HomeFragment,
    contentValues: ContentValues
): Uri? {
    // Returns null when the insert fails, and the caller must handle that.
    return fragment.requireContext().contentResolver
        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
}
