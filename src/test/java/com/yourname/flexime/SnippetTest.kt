/*
 * Drives snippet expansion from the keyboard. Each Ime starts with a SnippetConfig stored as JSON
 * in the settings, and by default the qwerty_en layout is used. The default config already holds
 * an ";em" snippet whose text is an e-mail address. How a snippet is triggered depends on the
 * config's mode, on the field's input type and on the editor's package.
 */
package com.yourname.flexime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.EditorInfo
import com.yourname.flexime.snippets.SnippetConfig
import com.yourname.flexime.snippets.SnippetItem
import com.yourname.flexime.snippets.SnippetTriggerMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SnippetTest {
    private fun ime(config: SnippetConfig = SnippetConfig(), layout: String = "qwerty_en", inputType: Int = EditorInfo.TYPE_CLASS_TEXT, packageName: String? = null): Ime {
        storeSettings { it.copy(defaultLayoutId = layout, snippetConfigJson = config.toJsonString()) }
        return Ime(inputType, packageName = packageName)
    }

    @Test
    fun delimiterExpandsAndDeleteUndoes() {
        // Adds a ";b" snippet whose "$|" marks where the cursor goes after expansion.
        val ime = ime(SnippetConfig().let { it.copy(snippets = it.snippets + SnippetItem(id = "b", abbr = ";b", text = "<b>$|</b>")) })
        // In the default mode a space after ";em" expands it and keeps the space.
        ime.tap(";", "e", "m", "space")
        assertEquals("name@example.com ", ime.text)
        // ⌫ right after an expansion restores the abbreviation without the space, rather than
        // deleting one character.
        ime.tap("⌫")
        assertEquals(";em", ime.text)
        ime.editText.setText("hello world ")
        ime.editText.setSelection(12)
        ime.tap(";", "b", "space")
        // The marker is removed and the cursor lands after "<b>": 12 + 3 = 15.
        assertEquals("hello world <b></b> " to 15, ime.text to ime.editText.selectionStart)
        ime.tap("⌫")
        assertEquals("hello world ;b", ime.text)
    }

    @Test
    fun tabAndInstantModesExpand() {
        val tab = ime(SnippetConfig(triggerMode = SnippetTriggerMode.TAB))
        // In TAB mode the result after these taps is the expansion alone, with no trailing space.
        tab.tap(";", "e", "m", "space")
        assertEquals("name@example.com", tab.text)
        val instant = ime(SnippetConfig(triggerMode = SnippetTriggerMode.INSTANT))
        // INSTANT mode expands as soon as the last letter of the abbreviation is typed.
        instant.tap(";", "e", "m")
        assertEquals("name@example.com", instant.text)
    }

    @Test
    fun templatesFillDateClipboardPinnedAndCursor() {
        val pinned = SnippetItem(id = "p", abbr = ";p", text = "PIN", pinned = true)
        // The template fills the current year, the clipboard text and the text of pinned snippets,
        // then places the cursor at "$|".
        val template = SnippetItem(id = "t", abbr = ";t", text = "{{date:yyyy}}|{{clipboard}}|{{clipboard-pinned}}|$|!")
        val ime = ime(SnippetConfig(triggerMode = SnippetTriggerMode.TAB, snippets = listOf(pinned, template)))
        (ime.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("c", "CLIP"))
        ime.tap(";", "t", "Tab")
        assertEquals("${Calendar.getInstance().get(Calendar.YEAR)}|CLIP|PIN|!", ime.text)
        // The marker sat just before "!", so the cursor ends one character before the end.
        assertEquals(ime.text.length - 1, ime.editText.selectionStart)
    }

    @Test
    fun noExpansionInPasswordFieldsOrBlacklistedApps() {
        // A password field and the com.termux package both turn expansion off, so the typed text
        // and space stay as they are.
        val password = ime(inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
        password.tap(";", "e", "m", "space")
        assertEquals(";em ", password.text)
        val terminal = ime(packageName = "com.termux")
        terminal.tap(";", "e", "m", "space")
        assertEquals(";em ", terminal.text)
    }

    @Test
    fun searchModeListsMatchesAndCommitsTheTappedSnippet() {
        val ime = ime(layout = "pinyin_cn")
        ime.service.adbSetLayout("menu_panel")
        idle()
        // 搜片段 switches the candidate bar to snippet search, which first shows a prompt entry.
        ime.tap("搜片段")
        assertEquals(listOf("搜索片段: 输入关键词"), ime.candidates())
        ime.tap("搜索片段: 输入关键词")
        ime.tap("返回")
        ime.type("zzq")
        // A query with no match shows a single placeholder, and tapping it commits the raw query
        // "zzq".
        assertEquals(listOf("无匹配片段"), ime.candidates())
        ime.tap("无匹配片段")
        assertEquals("zzq", ime.text)
        ime.tap("⌫", "⌫", "⌫")
        ime.type("em")
        // Each match is listed as its name and abbreviation, and tapping it commits the snippet
        // text.
        assertEquals(listOf("邮箱 ;em"), ime.candidates())
        ime.tap("邮箱 ;em")
        assertEquals("name@example.com", ime.text)
    }
}
