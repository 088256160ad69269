@file:JvmName("ToolsKt")

package com.dorbetix.tablet.config

import android.content.Context
import android.content.pm.PackageManager
import com.dorbetix.tablet.MainApplication

/**
 * Both read from the application-wide context, never from an Activity.
 */
val Tools.mContent: Context get() = MainApplication.content

val Tools.packageManager: PackageManager get() = MainApplication.content.packageManager
