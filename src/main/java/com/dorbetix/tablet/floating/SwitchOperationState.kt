/*
 * Snapshot of a held switch operation, active only while appPath is non-blank and the expiry is
 * strictly later than now.
 */
package com.dorbetix.tablet.floating

data class SwitchOperationState(
    val appPath: String,
    val appName: String,
    val message: String,
    val expiresAtEpochMillis: Long
) {
    fun isActive(nowEpochMillis: Long): Boolean =
        appPath.isNotBlank() && expiresAtEpochMillis > nowEpochMillis
}
