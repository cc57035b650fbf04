package com.ixrevex.app.ui.home

import android.widget.Toast

/**
 * Shows a success toast after saving.
 * Returns Unit.
 */
private suspend fun saveImageSuccessToast(fragment: HomeFragment) {
    // requireContext throws once the fragment is detached, so the toast is skipped after detach.
    if (!fragment.isAdded) return
    Toast.makeText(fragment.requireContext(), "✅ Saved to Pictures/IXREVEX", Toast.LENGTH_SHORT).show()
}
