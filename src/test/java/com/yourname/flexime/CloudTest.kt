package com.yourname.flexime

import android.os.Looper
import android.widget.Button
import com.yourname.flexime.settings.FlexImeSettings
import com.yourname.flexime.settings.KeyboardPreferences
import com.yourname.flexime.settings.SettingsActivity
import com.yourname.flexime.snippets.SnippetConfig
import com.yourname.flexime.snippets.SnippetItem
import com.yourname.flexime.sync.FlexImeCloudClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.SyncServerStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private var stub = SyncServerStub().start()
    private val client get() = FlexImeCloudClient(FlexImeSettings(syncBaseUrl = stub.baseUrl))
    private val prefs get() = KeyboardPreferences(RuntimeEnvironment.getApplication())

    @After
    fun stop() = stub.stop()

    private fun ime(layout: String = "pinyin_cn"): Ime {
        storeSettings { it.copy(defaultLayoutId = layout, syncEnabled = true, syncBaseUrl = stub.baseUrl) }
        return Ime()
    }

    private fun firstCandidate(ime: Ime, input: String): String? {
        ime.type(input)
        return ime.candidates().firstOrNull().also { input.forEach { _ -> ime.tap("⌫") } }
    }

    @Test
    fun serverWordIsFirstAfterTheStartSync() {
        awaitResult { client.pushLexicon("hao", listOf("号"), it) }
        val ime = ime()
        waitUntil { firstCandidate(ime, "hao") == "号" }
    }

    @Test
    fun committedCandidateIsPushedToHistoryAndLexicon() {
        val ime = ime()
        ime.type("git")
        ime.tap("github")
        ime.type("nihao")
        ime.tap("你好")
        waitUntil { awaitResult { client.fetchHistory(it) } == listOf("你好") }
        assertEquals(listOf("你好") to null, awaitResult { client.fetchLexicon(it) }.let { it["nihao"] to it["git"] })
    }

    @Test
    fun cloudPanelsShowTheServerAnswerOrTheirEmptyWord() {
        val ime = ime("menu_panel")
        ime.editText.setText("今天")
        ime.editText.setSelection(2)
        listOf("历史" to "历史为空", "云剪贴" to "剪贴板空", "AI" to "AI无结果").forEach { (key, empty) ->
            ime.tap(key)
            waitUntil { ime.candidates() == listOf(empty) }
            ime.tap(empty)
            assertEquals("今天", ime.text)
        }
        client.pushHistory("今天天气很好", "normal").join()
        client.pushClipboard("云端文本").join()
        listOf("历史" to "今天天气很好", "云剪贴" to "云端文本", "AI" to "今天天气很好").forEach { (key, answer) ->
            ime.tap(key)
            waitUntil { ime.candidates() == listOf(answer) }
        }
    }

    @Test
    fun syncOffIsReported() {
        storeSettings { it.copy(defaultLayoutId = "menu_panel") }
        val ime = Ime()
        ime.tap("历史")
        assertEquals(listOf("同步未开"), ime.candidates())
        ime.tap("快加")
        assertEquals(listOf("同步未开，无法添加"), ime.candidates())
    }

    @Test
    fun quickAddSavesTextBeforeCursorAndPushesSnippets() {
        val ime = ime("menu_panel")
        ime.editText.setText("Hello World")
        ime.editText.setSelection(11)
        ime.tap("快加")
        waitUntil { ime.candidates() == listOf("已添加: hello_world") }
        ime.tap("已添加: hello_world")
        assertEquals("Hello World", ime.text)
        val saved = SnippetConfig.fromJsonString(prefs.read().snippetConfigJson).snippets.last()
        assertEquals("hello_world" to "Hello World", saved.abbr to saved.text)
        val pushed = SnippetConfig.fromJsonString(awaitResult { client.fetchSnippets(it) })
        assertEquals(saved, pushed.snippets.last())
    }

    @Test
    fun failedSyncRetriesOnceAfterFifteenSeconds() {
        val port = stub.baseUrl.substringAfterLast(':').toInt()
        stub.stop()
        val ime = ime()
        Thread.sleep(500)
        idle()
        stub = SyncServerStub(port).start()
        awaitResult { client.pushLexicon("hao", listOf("号"), it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        Thread.sleep(500)
        assertEquals("好", firstCandidate(ime, "hao"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { firstCandidate(ime, "hao") == "号" }
    }

    @Test
    fun settingsUploadSendsAndDownloadSaves() {
        storeSettings { it.copy(syncEnabled = true, syncBaseUrl = stub.baseUrl, themeId = "gboard_light") }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun click(label: String) = allViews(activity.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()
        click("上传配置与片段")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已上传" }
        assertEquals("gboard_light", awaitResult { client.fetchConfig(it) }.themeId)
        assertEquals(SnippetConfig().snippets, SnippetConfig.fromJsonString(awaitResult { client.fetchSnippets(it) }).snippets)

        val remote = FlexImeSettings(themeId = "neon_code", syncBaseUrl = stub.baseUrl)
        awaitResult { FlexImeCloudClient(remote).pushConfig(it) }
        val snippets = SnippetConfig(snippets = listOf(SnippetItem(id = "r", abbr = ";r", text = "remote")))
        awaitResult { client.pushSnippets(snippets.toJsonString(), it) }
        click("下载配置与片段")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已下载" }
        val saved = prefs.read()
        assertEquals("neon_code", saved.themeId)
        assertEquals(snippets.snippets, SnippetConfig.fromJsonString(saved.snippetConfigJson).snippets)
        assertTrue(saved.syncEnabled)
    }
}
