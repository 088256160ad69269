@file:JvmName("AndroidWindowKt")

package com.dorbetix.tablet.floating

import com.dorbetix.tablet.MainApplication

/**
 * Throws ClassCastException if the service's application is not a MainApplication.
 */
val AndroidWindow.app: MainApplication get() = service.application as MainApplication
