package com.yourname.flexime

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.yourname.flexime.diagnostics.CrashLogCollector
import com.yourname.flexime.diagnostics.FeedbackActivity
import com.yourname.flexime.diagnostics.PrivacyPolicyActivity
import com.yourname.flexime.ime.AdbInputReceiver
import com.yourname.flexime.ime.FlexImeService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AdbAndDiagnosticsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grantDump() = shadowOf(app).grantPermissions("android.permission.DUMP")

    private fun intent(action: String, extras: Array<out Pair<String, String>>) = Intent(action).apply { extras.forEach { (k, v) -> putExtra(k, v) } }

    /** With no service, adb's broadcast reaches the manifest's receiver. */
    private fun broadcast(action: String, vararg extras: Pair<String, String>) {
        app.sendBroadcast(intent(action, extras))
        idle()
    }

    /**
     * With the service running, Android delivers adb's implicit broadcast only to the receiver the
     * service registered (manifest receivers get no implicit broadcasts); Robolectric would deliver
     * it to both, so it goes to the service's own.
     */
    private fun send(action: String, vararg extras: Pair<String, String>) {
        val registered = shadowOf(app).registeredReceivers.last { it.broadcastReceiver is AdbInputReceiver }
        assertTrue(registered.intentFilter.hasAction(action))
        registered.broadcastReceiver.onReceive(app, intent(action, extras))
        idle()
    }

    private fun reply(action: String): Intent = shadowOf(app).broadcastIntents.last { it.action == action }

    @Test
    fun inputTextCommitsOrIsQueuedUntilTheNextInputStart() {
        storeSettings()
        FlexImeService.instance = null
        broadcast("ADB_INPUT_TEXT", "text" to "early ")
        val ime = Ime(start = false)
        send("ADB_INPUT_TEXT", "text" to "queued ")
        ime.startInput()
        send("ADB_INPUT_TEXT", "text" to "live")
        assertEquals("early queued live", ime.text)
    }

    @Test
    fun clearKeycodeAndCharsActOnTheEditor() {
        storeSettings()
        val ime = Ime()
        ime.editText.setText("old")
        send("ADB_CLEAR_TEXT")
        assertEquals("", ime.text)
        send("ADB_INPUT_KEYCODE", "code" to "29")
        send("ADB_INPUT_CHARS", "chars" to "30, x\n31")
        assertEquals("abc", ime.text)
    }

    @Test
    fun getTextWritesTheFileAndAnswersLengthButNothingInPasswordFields() {
        storeSettings()
        val ime = Ime()
        ime.editText.setText("hello")
        send("ADB_GET_TEXT")
        assertEquals(5, reply("ADB_TEXT").getIntExtra("length", -1))
        assertEquals("hello", File(app.filesDir, "adb_last_text.txt").readText())
        val password = Ime(EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
        password.editText.setText("secret")
        send("ADB_GET_TEXT")
        assertEquals(0, reply("ADB_TEXT").getIntExtra("length", -1))
    }

    @Test
    fun stateLayoutAndModeCommands() {
        storeSettings()
        Ime()
        send("FLEX_SET_LAYOUT", "layout" to "symbols")
        send("FLEX_SET_MODE", "mode" to "no_such_mode")
        send("FLEX_GET_STATE")
        assertEquals("layout=symbols;mode=normal;theme=iflytek_light;ui=zh", reply("FLEX_STATE").getStringExtra("state"))
        send("FLEX_SET_MODE", "mode" to "programmer")
        send("FLEX_GET_STATE")
        assertEquals("layout=code;mode=programmer;theme=neon_code;ui=zh", reply("FLEX_STATE").getStringExtra("state"))
    }

    @Test
    fun uncaughtExceptionLandsInTheCrashLog() {
        thread { throw IllegalStateException("boom") }.join()
        assertTrue(CrashLogCollector.readRecent(app).any { it.contains("IllegalStateException: boom") })
    }

    @Test
    fun feedbackShowsClearsCopiesAndShares() {
        CrashLogCollector.log(app, "first line")
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val views = allViews(activity.window.decorView)
        fun click(label: String) = views.filterIsInstance<Button>().first { it.text == label }.performClick()
        val log = views.filterIsInstance<TextView>().first { it.text.endsWith("first line") }
        views.filterIsInstance<EditText>().single().setText("键盘卡住")
        click("复制诊断信息到剪贴板")
        val copied = JSONObject((activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("键盘卡住", copied.getString("userMessage"))
        assertTrue(copied.getJSONArray("recentLogs").getString(0).endsWith("first line"))
        click("生成诊断包并分享")
        val chooser = shadowOf(activity).nextStartedActivity
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "com.yourname.flexime.provider", stream.scheme to stream.authority)
        CrashLogCollector.log(app, "second line")
        click("刷新日志")
        assertTrue(log.text.endsWith("second line"))
        click("清空日志")
        assertEquals("", log.text)
        assertEquals(emptyList<String>(), CrashLogCollector.readRecent(app))
    }

    @Test
    fun privacyPolicyShowsItsText() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        assertTrue(allViews(activity.window.decorView).filterIsInstance<TextView>().any { it.text.startsWith("FlexIME 隐私政策") })
    }
}
