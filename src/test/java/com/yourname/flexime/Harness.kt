/*
 * Test helpers: starts FlexImeService as Android does (create, onCreateInputView, the framework's
 * doStartInput with a real EditText's InputConnection, then onStartInputView), taps keys through
 * the rendered key views and reads the candidate bar.
 */
package com.yourname.flexime

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.inputmethodservice.InputMethodService
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.yourname.flexime.ime.FlexImeService
import com.yourname.flexime.keyboard.CandidateBarView
import com.yourname.flexime.settings.FlexImeSettings
import com.yourname.flexime.settings.KeyboardPreferences
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs the main looper for one frame, so that views lay out after a change. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** Runs the main looper until [done] holds, for replies that come from worker threads. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}

fun allViews(root: View): List<View> =
    if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else listOf(root)

/** Waits for one FlexImeCloudClient call and returns what it answered. */
fun <T> awaitResult(call: ((Result<T>) -> Unit) -> Any?): T {
    val latch = CountDownLatch(1)
    var result: Result<T>? = null
    call { result = it; latch.countDown() }
    latch.await(8, TimeUnit.SECONDS)
    return result!!.getOrThrow()
}

/**
 * Stores settings as the settings screen does. Sync is off, and the sync address is a closed port on
 * this machine, unless a test points it at the stand-in.
 */
fun storeSettings(change: (FlexImeSettings) -> FlexImeSettings = { it }) {
    val prefs = KeyboardPreferences(RuntimeEnvironment.getApplication())
    prefs.save(change(prefs.read().copy(syncEnabled = false, syncBaseUrl = "http://127.0.0.1:9")))
}

class Ime(inputType: Int = EditorInfo.TYPE_CLASS_TEXT, imeOptions: Int = EditorInfo.IME_ACTION_NONE, packageName: String? = null, start: Boolean = true) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    val editText = EditText(activity)
    val service: FlexImeService = Robolectric.buildService(FlexImeService::class.java).create().get()
    val inputView: View = service.onCreateInputView()

    init {
        editText.inputType = inputType
        editText.imeOptions = imeOptions
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(editText)
            addView(inputView)
        })
        editText.requestFocus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (start) startInput(packageName)
    }

    /** Starts input on the EditText as the framework does; another package makes another editor. */
    fun startInput(packageName: String? = null, restarting: Boolean = false) {
        val info = EditorInfo()
        val ic = editText.onCreateInputConnection(info)
        info.packageName = packageName ?: activity.packageName
        val start = InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType
        )
        start.isAccessible = true
        start.invoke(service, ic, info, restarting)
        service.onStartInputView(info, restarting)
        idle()
    }

    val text: String get() = editText.text.toString()

    fun views(root: View = inputView): List<View> = allViews(root)

    fun key(label: String, clickable: Boolean = true): TextView =
        views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == label && it.isShown && it.isClickable == clickable }
            ?: throw AssertionError("no key '$label' among ${views().filterIsInstance<TextView>().map { it.text }}")

    fun tap(vararg labels: String) = labels.forEach {
        key(it).performClick()
        idle()
    }

    fun type(letters: String) = letters.forEach { tap(it.toString()) }

    val candidateBar: CandidateBarView get() = views().filterIsInstance<CandidateBarView>().single()

    fun candidates(): List<String> = if (candidateBar.visibility != View.VISIBLE) emptyList() else
        views(candidateBar).filterIsInstance<TextView>().filter { it.isClickable && !it.text.startsWith("▼") }.map { it.text.toString() }
}
