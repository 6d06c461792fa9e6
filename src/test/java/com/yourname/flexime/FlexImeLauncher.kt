/*
 * The start: does the host's part that Android does on a phone, under Robolectric. It starts the
 * sync stand-in on a loopback port and stores that address as syncBaseUrl, starts FlexImeService
 * on a real EditText (create, onCreateInputView, doStartInput, onStartInputView), draws the
 * keyboard to target/keyboard.png and the settings screen to target/settings.png, and prints the
 * service's state. Left out of the test run; the README gives its command.
 */
package com.yourname.flexime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.yourname.flexime.settings.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.SyncServerStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FlexImeLauncher {
    @Test
    fun start() {
        val stub = SyncServerStub().start()
        try {
            storeSettings { it.copy(syncEnabled = true, syncBaseUrl = stub.baseUrl) }
            val ime = Ime()
            draw(ime.inputView, "target/keyboard.png")
            draw(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView, "target/settings.png")
            println("FlexIME started: ${ime.service.adbState()}")
        } finally {
            stub.stop()
        }
    }

    private fun draw(view: View, path: String) {
        val width = view.resources.displayMetrics.widthPixels
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.resources.displayMetrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("drew $path (${bitmap.width}x${bitmap.height})")
    }
}
