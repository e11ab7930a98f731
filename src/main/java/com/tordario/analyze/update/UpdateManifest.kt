/*
 * Decoded release description; notes is optional and defaults to empty.
 */
package com.tordario.analyze.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
)
