package com.ixrevex.app.ui.home

import android.widget.Toast

/**
 * Shows an error toast with exception message.
 * Returns Unit.
 */
private suspend fun saveImageErrorToast(fragment: HomeFragment, e: Exception) {
    // Skipped when detached; a null exception message shows as the text "null".
    if (!fragment.isAdded) return
    Toast.makeText(fragment.requireContext(), "❌ Error: ${e.message}", Toast.LENGTH_SHORT).show()
}
