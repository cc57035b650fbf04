/*
 * Advances fake progress every 100 ms, pushing each value to the fragment, and stops at 90.
 */
package com.ixrevex.app.ui.home

import kotlinx.coroutines.delay

/**
 * Simulates progress while enhancement API runs.
 */
private suspend fun simulateProgress(fragment: HomeFragment) {
    var progress = 0
    while (true) {
        delay(100)
        progress += (2..8).random()
        // Caps overshoot: 87+8 becomes 90.
        if (progress > 90) progress = 90
        if (fragment.isAdded) {
            fragment.updateProgress(progress)
        }
        if (progress >= 90) break
    }
}
