/*
 * Closed outcome set for an update check, so when needs no else.
 */
package com.tordario.analyze.update

sealed interface UpdateResult {
    data class Available(val manifest: UpdateManifest) : UpdateResult
    data class UpToDate(val versionName: String) : UpdateResult
    data class Error(val message: String) : UpdateResult
}
