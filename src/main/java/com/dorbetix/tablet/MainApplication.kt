/*
 * At process start, stores the application context and the asset manager where other code reads
 * them, then has Tools load its saved setting.
 */
package com.dorbetix.tablet

import android.app.Application
import android.content.Context
import com.dorbetix.tablet.config.Tools

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        Tools.assetManager = assets
        Tools.instance.initSetting()
    }

    companion object {
        lateinit var context: Context
    }
}
