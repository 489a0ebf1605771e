/*
 * Keeps the process-wide application instance and the web and update URLs read from string
 * resources. Reading app before onCreate throws.
 */
package com.dravevel.mvvmfoundation.base

import android.app.Application
import com.dravevel.module_mine.R

class BaseApplication : Application() {
    lateinit var WEB_URL: String
    lateinit var UPDATE_URL: String
    /**
     * Shared by the update check, which sets it, and the update dialog, which stays open while it
     * is true.
     */
    var isMustUpdate = false

    override fun onCreate() {
        super.onCreate()
        app = this
        WEB_URL = getString(R.string.web_url)
        UPDATE_URL = getString(R.string.update_url)
    }

    companion object {
        lateinit var app: BaseApplication
    }
}
