/*
 * Sets up the usage and API handlers with the application context when the app process starts.
 */
package com.zalmefen.tuaround

import android.app.Application

import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.UsageHandler

class TuAround : Application() {

    override fun onCreate() {
        super.onCreate()
        UsageHandler.init(applicationContext)
        ApiHandler.init(applicationContext)
    }
}
