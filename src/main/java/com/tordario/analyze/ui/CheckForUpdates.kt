/*
 * Runs one update check and maps each result variant onto the caller's Compose state holders,
 * which redraws the update panel.
 */
package com.tordario.analyze.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tordario.analyze.update.UpdateResult
import com.tordario.analyze.update.Updater

// Queries the latest manifest and updates the update-panel UI state.
internal suspend fun checkForUpdates(
    context: Context,
    available: MutableState<UpdateResult.Available?>,
    status: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    when (val result = Updater.checkForUpdate(context)) {
        is UpdateResult.Available -> {
            // Only this branch sets available, so UpToDate and Error leave any earlier value in
            // place.
            available.value = result
            status.value = "v${result.manifest.versionName} available"
        }

        is UpdateResult.UpToDate -> {
            status.value = "Up to date (v${result.versionName})"
        }

        is UpdateResult.Error -> {
            status.value = "Check failed: ${result.message}"
        }
    }
    // Reset only after the status text is written, whichever branch ran.
    checking.value = false
}
