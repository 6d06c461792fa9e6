/*
 * Opens SettingsActivity and works its controls by their row labels, then checks what
 * KeyboardPreferences stored. Rows are found by their label TextView, and the control is the first
 * child of the wanted type in the label's parent. Clicks run idle() so that saves and restarts are
 * done before the asserts.
 */
package com.yourname.flexime

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.yourname.flexime.diagnostics.FeedbackActivity
import com.yourname.flexime.diagnostics.PrivacyPolicyActivity
import com.yourname.flexime.settings.FlexImeSettings
import com.yourname.flexime.settings.KeyboardPreferences
import com.yourname.flexime.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs get() = KeyboardPreferences(RuntimeEnvironment.getApplication())
    private lateinit var activity: SettingsActivity

    private fun open(): SettingsActivity {
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun views(): List<View> = allViews(activity.window.decorView)

    /** The control on the row whose label is [label]. */
    private inline fun <reified T : View> control(label: String): T {
        // Takes the first TextView whose text equals the label, so two rows with one label would
        // resolve to the first.
        val row = views().filterIsInstance<TextView>().first { it.text == label }.parent as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<T>().first()
    }

    private fun click(label: String) {
        views().filterIsInstance<Button>().first { it.text == label }.performClick()
        idle()
    }

    @Test
    fun sliderChangeIsSaved() {
        open()
        val seekBar = control<SeekBar>("按键高度")
        // The slider's progress starts at 30 dp, so progress 40 stands for a key height of 70 dp.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 70 - 30, true)
        assertEquals(70, prefs.read().keyHeightDp)
    }

    @Test
    fun modeChoiceSavesItsPresetAndKeepsKeyHeight() {
        prefs.save(FlexImeSettings(keyHeightDp = 72))
        open()
        // Position 4 of the 模式 spinner is the programmer preset. It sets mode, theme and layout,
        // but the asserts show the saved key height of 72 is kept.
        control<Spinner>("模式").setSelection(4)
        idle()
        val saved = prefs.read()
        assertEquals(listOf("programmer", "neon_code", "code", "72"), listOf(saved.modeId, saved.themeId, saved.defaultLayoutId, saved.keyHeightDp.toString()))
    }

    @Test
    fun invalidSideButtonJsonSavesTheDefaultButtons() {
        open()
        // The side-button editor is the EditText whose text starts with "[", the start of its JSON
        // array.
        val input = views().filterIsInstance<EditText>().first { it.text.startsWith("[") }
        input.setText("[{\"label\":\"AI\",\"actionType\":\"aiSuggest\"}]")
        click("保存侧栏按钮")
        assertEquals("aiSuggest", KeyboardPreferences.parseSideButtons(prefs.read().sideButtonsJson).single().actionType)
        // Text that does not parse is not saved as typed; the default side-button list is stored
        // in its place.
        input.setText("not json")
        click("保存侧栏按钮")
        assertEquals(KeyboardPreferences.parseSideButtons(KeyboardPreferences.DEFAULT_SIDE_BUTTONS_JSON), KeyboardPreferences.parseSideButtons(prefs.read().sideButtonsJson))
    }

    @Test
    fun historyEntryRestoresItsWeights() {
        // Recording into an empty history "[]" gives exactly one entry, which holds four row
        // weights and three column weights.
        val history = KeyboardPreferences.recordRowWeightHistory("[]", listOf(0.4f, 0.2f, 0.2f, 0.2f), listOf(0.2f, 0.6f, 0.2f))
        prefs.save(FlexImeSettings(rowWeightHistoryJson = history))
        open()
        // The history button is found by the start of its row-weight list, "[0.4", in its label.
        views().filterIsInstance<Button>().first { it.text.contains("[0.4") }.performClick()
        val saved = prefs.read()
        val item = KeyboardPreferences.parseRowWeightHistory(history).single()
        assertEquals(listOf(item.weightsJson, item.columnWeightsJson), listOf(saved.rowWeightsJson, saved.columnWeightsJson))
    }

    @Test
    fun resetSavesTheDefaults() {
        prefs.save(FlexImeSettings(themeId = "neon_code", keyHeightDp = 80))
        open()
        click("恢复默认")
        assertEquals(FlexImeSettings(), prefs.read())
        // The third child of the key-height row is the value text, and it must show the default 48
        // after reset.
        assertEquals("48", control<TextView>("按键高度").let { (it.parent as ViewGroup).getChildAt(2) as TextView }.text)
    }

    @Test
    fun feedbackAndPrivacyButtonsStartTheirScreens() {
        open()
        click("反馈与诊断")
        // nextStartedActivity takes each started intent off the queue, so the second check sees
        // only the privacy screen.
        assertEquals(FeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click("隐私政策")
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
