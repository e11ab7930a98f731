/*
 * Keeps the latest scan (O2, He, optional JPEG), the last ZPL string and the rounding flag across
 * configuration changes.
 */
package com.tordario.analyze.ui

import androidx.lifecycle.ViewModel

class AppViewModel : ViewModel() {

    data class Scanned(
        val o2: Float,
        val he: Float,
        val snapshotJpeg: ByteArray?
    )

    var lastScanned: Scanned? = null
    var lastZpl: String? = null

    // Global rounding preference
    var roundToStandard: Boolean = true
}
