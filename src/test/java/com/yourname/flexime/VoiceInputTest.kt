/*
 * Checks voice input, which the keyboard starts by launching VoiceInputHostActivity, which in turn
 * starts VoiceInputActivity. Recognition results come from Robolectric's ShadowSpeechRecognizer. A
 * result is held until input restarts, and it is inserted only if the editor is the one that
 * asked. Toasts report refused or dropped requests.
 */
package com.yourname.flexime

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.speech.SpeechRecognizer
import android.view.inputmethod.EditorInfo
import com.iflytek.inputmethod.depend.speech.entity.SpeechResult
import com.yourname.flexime.diagnostics.VoiceInputActivity
import com.yourname.flexime.diagnostics.VoiceInputHostActivity
import com.yourname.flexime.settings.FlexImeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun ime(mode: String = FlexImeSettings.VOICE_MODE_BUILTIN, inputType: Int = EditorInfo.TYPE_CLASS_TEXT): Ime {
        // The voice key lives on menu_panel, and the microphone permission is granted so the panel
        // can start.
        storeSettings { it.copy(defaultLayoutId = "menu_panel", voiceInputMode = mode) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Ime(inputType)
    }

    /** Taps the voice key and opens the host and the panel as Android would. */
    private fun startPanel(ime: Ime): Intent? {
        ime.tap("语音")
        // Returns null when the voice key starts no activity, as happens in a password field.
        val hostIntent = shadowOf(app).nextStartedActivity ?: return null
        val host = Robolectric.buildActivity(VoiceInputHostActivity::class.java, hostIntent).setup().get()
        // The host launches the panel itself, so the panel is built from the intent the host
        // started.
        Robolectric.buildActivity(VoiceInputActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        idle()
        return hostIntent
    }

    private fun speak(text: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        // Feeds the text as the single recognition result to the newest recognizer, as if speech
        // had been heard.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        idle()
    }

    @Test
    fun builtinResultReachesTheOriginalEditorWhenItStartsAgain() {
        val ime = ime()
        startPanel(ime)
        speak("你好世界")
        // The result is held, not committed at once, and is inserted when the same editor restarts
        // input.
        ime.startInput(restarting = true)
        assertEquals("你好世界", ime.text)
    }

    @Test
    fun anotherEditorDropsTheResult() {
        val ime = ime()
        startPanel(ime)
        speak("你好")
        // A start in another package counts as a different editor, so the result is dropped with a
        // toast.
        ime.startInput(packageName = "com.example.other")
        assertEquals("输入框已切换，语音结果未插入", ShadowToast.getTextOfLatestToast())
        assertEquals("", ime.text)
    }

    @Test
    fun passwordFieldRefusesVoiceInput() {
        val ime = ime(inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
        assertNull(startPanel(ime))
        assertEquals("密码字段不支持语音输入", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankResultCancelsTheRequest() {
        val ime = ime()
        startPanel(ime)
        speak(" ")
        // A blank result cancels the pending request, so a second tap can start a new panel.
        assertTrue(startPanel(ime) != null)
    }

    @Test
    fun iflytekModeAsksToEnableThatKeyboard() {
        val ime = ime(FlexImeSettings.VOICE_MODE_IFLYTEK)
        startPanel(ime)
        // In iflytek mode, restarting input shows a toast asking to enable that keyboard.
        ime.startInput(restarting = true)
        assertEquals("请先在系统设置中启用讯飞输入法", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun speechResultKeepsTextAndLastFlagThroughParcel() {
        val parcel = Parcel.obtain()
        // Writes a SpeechResult to a Parcel and reads it back from position 0 to check that the
        // text and the last flag survive.
        SpeechResult().apply { result = "识别结果"; setIsLast(true) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = SpeechResult.CREATOR.createFromParcel(parcel)
        assertEquals("识别结果" to true, back.result to back.isLast)
    }
}
