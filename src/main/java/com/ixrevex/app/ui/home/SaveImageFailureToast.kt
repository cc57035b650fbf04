package com.ixrevex.app.ui.home

import android.widget.Toast

/**
 * Shows a failure toast when saving fails.
 * Returns Unit.
 */
private suspend fun saveImageFailureToast(fragment: HomeFragment) {
    // Skipped when detached, since requireContext would throw instead of returning a context.
    if (!fragment.isAdded) return
    Toast.makeText(fragment.requireContext(), "❌ Failed to save", Toast.LENGTH_SHORT).show()
}
