/*
 * The app's Application: it registers CrashLogCollector for uncaught exceptions, then hands each
 * one on to the handler that was installed before.
 */
package com.yourname.flexime.diagnostics

import android.app.Application

class FlexImeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            CrashLogCollector.log(this, error, "uncaught")
            previous?.uncaughtException(thread, error)
        }
    }
}
