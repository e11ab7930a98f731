package com.tordario.analyze.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tordario.analyze.update.UpdateResult
import com.tordario.analyze.update.Updater

// Downloads the update APK and opens the installer; a null result means success.
internal suspend fun installUpdate(
    context: Context,
    update: UpdateResult.Available,
    installing: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    // The returned value is an error message string; null means the download succeeded and the
    // installer was launched.
    val result = Updater.downloadAndInstall(context, update.manifest.apkUrl)
    // Reset before the status is set, on success and failure alike.
    installing.value = false
    status.value = if (result == null) "Opening installer…" else "Download failed: $result"
}
