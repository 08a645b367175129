package com.eldatec.tv

/**
 * apkUrl is nullable, so an update notice may arrive without a download link.
 */
data class UpdateInfo(
    val latestVersion: String,
    val forceUpdate: Boolean,
    val apkUrl: String?,
    val message: String
)
