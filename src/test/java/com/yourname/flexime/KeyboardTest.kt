/*
 * Drives the keyboard through the Harness helpers, which tap rendered key views and read back the
 * EditText, candidate bar and stored KeyboardPreferences. Each test first calls storeSettings,
 * which turns sync off, then builds a fresh Ime that reads those settings when it starts. Because
 * key() throws when no visible key carries a label, looking up a label also asserts that the key
 * exists. Layout changes made through adbSetLayout or by drags only reach the views after idle()
 * runs the main looper.
 */
package com.yourname.flexime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.yourname.flexime.engine.PinyinEngine
import com.yourname.flexime.keyboard.ClipboardCenterView
import com.yourname.flexime.keyboard.FlexKeyboardView
import com.yourname.flexime.settings.KeyboardPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * A getter, so every read builds a new KeyboardPreferences over the application and sees what
     * the service saved most recently.
     */
    private val prefs get() = KeyboardPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun inputViewShowsNineKeyGridSideButtonsAndToolbar() {
        storeSettings()
        val ime = Ime()
        // No assert is needed here, because key() throws an AssertionError for any label that is
        // not shown as a clickable view.
        listOf("ABC", "WXYZ", ":;", "剪贴", "光标", "表情", "设置", "菜单 ▴", "9").forEach { ime.key(it) }
        storeSettings { it.copy(showToolbar = false) }
        val bare = Ime()
        // These taps show the grid still works with the toolbar hidden. The assertion below then
        // checks that no visible view has a label starting with 菜单.
        bare.tap("WXYZ", "⌫")
        assertFalse(bare.views().any { it is TextView && it.text.startsWith("菜单") && it.isShown })
    }

    @Test
    fun fullPinyinCommitsCandidateAndLearnsIt() {
        storeSettings { it.copy(defaultLayoutId = "pinyin_cn") }
        val ime = Ime()
        ime.type("nihao")
        // In pinyin_cn, typing letters composes a reading, and the whole phrase for "nihao" comes
        // out as the top candidate.
        assertEquals("你好", ime.candidates().first())
        ime.tap("空格")
        ime.type("shi")
        assertEquals(listOf("是", "时", "十"), ime.candidates().take(3))
        // Tapping the third candidate commits it. The next "shi" then lists 时 first, which shows
        // the engine learned the pick.
        ime.tap("时")
        assertEquals("你好时", ime.text)
        ime.type("shi")
        assertEquals("时", ime.candidates().first())
        ime.tap("空格")
        ime.type("jintiantianqihenhao")
        assertTrue(ime.candidates().toString(), "今天天气很好" in ime.candidates())
        ime.tap("空格")
        // For Latin letters the bar offers English words. Picking github must leave that list
        // unchanged the next time, and 空格 then commits the raw "git" rather than a candidate.
        ime.type("git")
        val english = ime.candidates()
        ime.tap("github")
        assertTrue(ime.text.endsWith("github"))
        ime.type("git")
        assertEquals(english, ime.candidates())
        ime.tap("空格")
        assertTrue(ime.text.endsWith("githubgit"))
    }

    @Test
    fun aNewWordIsLearnedWhenItsKeyIsFull() {
        val engine = PinyinEngine(RuntimeEnvironment.getApplication())
        (1..60).forEach { engine.learn("ma", "词$it") }
        engine.learn("ma", "新词")
        assertTrue("新词" in engine.candidates("ma", 100))
    }

    @Test
    fun nineKeyDigitsComposeAndGiveCandidatesWithoutPureDigits() {
        storeSettings()
        val ime = Ime()
        ime.tap("WXYZ")
        // On the nine-key grid, the WXYZ key writes its digit "9" into the editor as the composing
        // reading.
        assertEquals("9", ime.text)
        val candidates = ime.candidates()
        assertTrue(candidates.containsAll(listOf("我", "在")))
        // Candidates made only of digits are rejected, so the bare reading "9" itself is never
        // offered.
        assertFalse(candidates.any { c -> c.isNotEmpty() && c.all { it.isDigit() } })
        ime.tap("我")
        assertEquals("我", ime.text)
    }

    @Test
    fun englishCapitalizesSpacesEntersAndDeletes() {
        // Starts from the foreign-user preset but keeps the closed sync address and sync off, as
        // storeSettings would.
        storeSettings { KeyboardPreferences.preset(KeyboardPreferences.MODE_FOREIGN_USER).copy(syncEnabled = false, syncBaseUrl = it.syncBaseUrl) }
        // Without imeOptions the framework gives a multi-line field DONE with IME_FLAG_NO_ENTER_ACTION.
        val ime = Ime(EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_UNSPECIFIED)
        ime.type("hi")
        ime.tap("space")
        ime.type("yo")
        // Each word starts with a capital, so "hi" and "yo" around the space become "Hi Yo".
        assertEquals("Hi Yo", ime.text)
        ime.tap("↵")
        assertEquals("Hi Yo\n", ime.text)
        // The first ⌫ removes the newline that ↵ added and the second removes "o", leaving "Hi Y".
        ime.tap("⌫", "⌫")
        assertEquals("Hi Y", ime.text)

        // Gets the foreign preset saved above, since preferences persist between Ime instances in
        // one test.
        val search = Ime(imeOptions = EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        search.editText.setOnEditorActionListener { _, id, _ -> action = id; true }
        // With IME_ACTION_SEARCH set, ↵ sends the editor action to the field instead of inserting
        // a newline.
        search.tap("↵")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
    }

    @Test
    fun editPanelMovesCursorDeletesAfterAndSelectsAll() {
        storeSettings { it.copy(defaultLayoutId = "edit_panel") }
        val ime = Ime()
        ime.editText.setText("abc")
        ime.editText.setSelection(3)
        idle()
        // Two ← taps move the cursor from 3 to 1, so the ⌦ below removes the "b" after it.
        ime.tap("←", "←")
        assertEquals(1, ime.editText.selectionStart)
        ime.tap("⌦")
        assertEquals("ac", ime.text)
        ime.editText.setText("hello world")
        ime.editText.setSelection(6, 11)
        // With "world" selected (6..11), ⌫ deletes the whole selection rather than one character.
        ime.tap("⌫")
        assertEquals("hello ", ime.text)
        ime.editText.setText("😀👍")
        // Each emoji is a surrogate pair, so the two take four chars and position 4 is the end. ⌫
        // must remove all of 👍, not half of it.
        ime.editText.setSelection(4)
        ime.tap("⌫")
        assertEquals("😀", ime.text)
        ime.editText.setSelection(0)
        // ⌦ at position 0 likewise removes the whole pair of 😀, leaving an empty field.
        ime.tap("⌦")
        assertEquals("", ime.text)
        ime.editText.setText("abc")
        ime.editText.setSelection(0)
        // 选择 extends the selection from the cursor by one character, giving 0..1.
        ime.tap("选择")
        assertEquals(0 to 1, ime.editText.selectionStart to ime.editText.selectionEnd)
        // Robolectric's key map types a letter even with ctrl held, so the shortcut is read as it arrives.
        val keys = mutableListOf<String>()
        // The listener records each key event as action:code:ctrl and consumes it, so the field's
        // own handling cannot change the text.
        ime.editText.setOnKeyListener { _, code, event -> keys.add("${event.action}:$code:${event.isCtrlPressed}"); true }
        ime.tap("全选")
        // 全选 sends KEYCODE_A down (action 0) then up (action 1), both with ctrl held.
        assertEquals(listOf("0:${KeyEvent.KEYCODE_A}:true", "1:${KeyEvent.KEYCODE_A}:true"), keys)
    }

    @Test
    fun pagesSwitchAndReturnWithTheirLabel() {
        storeSettings { it.copy(showSettingsKey = false, showLeftSidebar = false) }
        val ime = Ime()
        // Tapping 9 opens a page whose keys include 全 and q. 符 then opens a page that shows its
        // own 符 label, and 返回 brings back the grid with ABC.
        ime.tap("9")
        ime.key("全")
        ime.key("q")
        ime.tap("符")
        ime.key("符")
        ime.key("@")
        ime.tap("返回")
        ime.key("ABC")
        // Turning off showSettingsKey also keeps 设置 out of menu_panel.
        ime.service.adbSetLayout("menu_panel")
        idle()
        ime.key("剪贴板")
        assertFalse(ime.views().filterIsInstance<TextView>().any { it.text == "设置" })
    }

    @Test
    fun cycleModeAppliesAndSavesNextPreset() {
        storeSettings { it.copy(modeId = "chinese_user", keyHeightDp = 60) }
        val ime = Ime()
        // The 中文 mode key moves chinese_user on to the iflytek_classic preset and its theme, and
        // the saved check below shows the custom 60 dp key height survives.
        ime.tap("中文")
        val saved = prefs.read()
        assertEquals("iflytek_classic", saved.modeId)
        assertEquals("iflytek_replica", saved.themeId)
        assertEquals(60, saved.keyHeightDp)
        ime.key("紧凑")
        // Lays out the whole window at 1080×2000 px to check that the compact preset's 紧凑 grid
        // still produces candidates after a real layout pass.
        ime.activity.window.decorView.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
        )
        ime.activity.window.decorView.layout(0, 0, 1080, 2000)
        idle()
        ime.tap("WXYZ")
        assertTrue(ime.candidates().isNotEmpty())
    }

    @Test
    fun skinStoreKeyAppliesAndSavesTheme() {
        storeSettings { it.copy(defaultLayoutId = "skin_store") }
        val ime = Ime()
        // A theme tile in skin_store both saves its id and repaints the input view at once, with
        // no restart.
        ime.tap("霓虹代码")
        assertEquals("neon_code", prefs.read().themeId)
        assertEquals(0xFF0B0F14.toInt(), (ime.inputView.background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun clipboardPanelKeepsSearchesDeletesAndPastes() {
        storeSettings()
        val ime = Ime()
        val clipboard = ime.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "first clip"))
        clipboard.setPrimaryClip(ClipData.newPlainText("b", "second clip"))
        idle()
        // A second Ime is built so its clipboard panel starts after both clips exist. The rows
        // come back newest first.
        val again = Ime()
        again.tap("剪贴")
        val panel = again.views().filterIsInstance<ClipboardCenterView>().single()
        // Only row texts ending in "clip" are kept, which leaves out the panel's buttons and the
        // search field.
        fun rows() = again.views(panel).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.endsWith("clip") }
        assertEquals(listOf("second clip", "first clip"), rows())
        val search = again.views(panel).filterIsInstance<EditText>().single()
        // Typing in the panel's search field filters the rows as the text changes.
        search.setText("first")
        assertEquals(listOf("first clip"), rows())
        search.setText("")
        again.tap("多选")
        (again.key("second clip", clickable = false).parent as View).performClick()
        // A clip that arrives during selection is added unselected at the top, so 删除选中 removes
        // only "second clip".
        clipboard.setPrimaryClip(ClipData.newPlainText("c", "late clip"))
        idle()
        again.tap("删除选中")
        assertEquals(listOf("late clip", "first clip"), rows())
        (again.key("first clip", clickable = false).parent as View).performClick()
        assertEquals("first clip", again.text)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun selectionToolbarActsOnTheEditor() {
        storeSettings()
        val ime = Ime()
        ime.editText.setText("hello")
        ime.editText.selectAll()
        // 光标 opens the selection toolbar, whose buttons act on the editor's current selection and
        // on the system clipboard.
        ime.tap("光标")
        ime.tap("复制")
        val clipboard = ime.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())
        ime.tap("删除")
        assertEquals("", ime.text)
        ime.tap("粘贴")
        assertEquals("hello", ime.text)
        ime.editText.selectAll()
        ime.tap("剪切")
        assertEquals("", ime.text)
        // Pasting "hello" leaves the cursor at 5, and ← moves it to 4.
        ime.tap("粘贴", "←")
        assertEquals(4, ime.editText.selectionStart)
        ime.editText.setText("😀👍")
        ime.editText.setSelection(4)
        // 删除 with no selection deletes back one character, and it removes a whole surrogate pair
        // like ⌫ does.
        ime.tap("删除")
        assertEquals("😀", ime.text)
    }

    @Test
    fun editModeDragsSaveRowWeightsHistoryAndKeyHeight() {
        storeSettings { it.copy(keyboardEditMode = true) }
        val ime = Ime()
        fun keyboard(of: Ime) = of.views().filterIsInstance<FlexKeyboardView>().single()
        fun assertClose(expected: List<Float>, actual: List<Float>) = expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, 0.002f) }
        // The contentDescription "12" matches more than one handle. A handle with a positive
        // layout height is used for row dragging, and one with a positive width for columns.
        val handle = ime.views().first { it.contentDescription == "12" && it.layoutParams.height > 0 }
        drag(handle, dy = -60f)
        val saved = prefs.read()
        assertNotEquals("[1,1,1,1]", saved.rowWeightsJson)
        // The drag saves new row weights and pushes them to the front of the row-weight history.
        assertEquals(saved.rowWeightsJson, KeyboardPreferences.parseRowWeightHistory(saved.rowWeightHistoryJson).first().weightsJson)
        val dragged = keyboard(ime).rowWeights
        // Restarting input and building a new Ime must both keep the dragged weights, within 0.002
        // each.
        ime.startInput()
        assertClose(dragged, keyboard(ime).rowWeights)
        assertClose(dragged, keyboard(Ime()).rowWeights)
        val columns = keyboard(ime).columnWeights
        drag(ime.views().first { it.contentDescription == "12" && it.layoutParams.width > 0 }, dx = 12f)
        // A drag of dx px moves dx/width of weight from column 1 to column 0; on a 1200 px wide
        // keyboard, 12 px shifts 0.01.
        assertClose(listOf(columns[0] + 12f / keyboard(ime).width, columns[1] - 12f / keyboard(ime).width), keyboard(ime).columnWeights)
        // Dragging the height handle down by 20 dp, converted to pixels, raises the stored key
        // height from its default of 48 to 68.
        drag(ime.views().first { it.contentDescription == "上下拖动调整键盘高度" }, dy = 20f * ime.activity.resources.displayMetrics.density)
        assertEquals(68, prefs.read().keyHeightDp)
    }

    @Test
    fun moreThanSixCandidatesOpenTheGridWhoseTapCommits() {
        storeSettings()
        val ime = Ime()
        ime.tap("WXYZ")
        val all = ime.candidates()
        // Eight candidates exist but the bar shows six, so the expander reads "▼" plus the 8 - 6 =
        // 2 hidden ones.
        ime.tap("▼${8 - 6}")
        val grid = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val cells = ime.views(grid).filterIsInstance<TextView>().filter { it.isClickable }.map { it.text.toString() }
        // The popup grid lists all eight as clickable cells, plus a "▲ 收起" cell that is not
        // counted.
        assertEquals(8, cells.count { it != "▲ 收起" })
        val last = cells[7]
        ime.views(grid).filterIsInstance<TextView>().first { it.text == last }.performClick()
        idle()
        assertEquals(last, ime.text)
        assertTrue(all.size == 6)
    }

    private fun drag(view: View, dx: Float = 0f, dy: Float = 0f) {
        val t = SystemClock.uptimeMillis()
        // Sends DOWN at (10, 0), then MOVE and UP both at (10 + dx, dy), all with the same
        // timestamp, so the move is the full offset.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f).forEach { (action, share) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f + dx * share, dy * share, 0))
        }
        idle()
    }
}
