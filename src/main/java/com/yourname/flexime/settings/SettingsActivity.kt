/*
 * The settings screen, built in code: a ScrollView over a vertical list of every setting that
 * FlexImeSettings holds. Each change is saved at once through KeyboardPreferences, and the keyboard
 * reads the settings again at its next input start. Modes apply their preset through applyMode;
 * side buttons and snippets are saved through their parsers, so invalid input falls back to the
 * defaults. The sync section uploads or downloads the config and snippets through
 * FlexImeCloudClient.
 */
package com.yourname.flexime.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.yourname.flexime.diagnostics.FeedbackActivity
import com.yourname.flexime.diagnostics.PrivacyPolicyActivity
import com.yourname.flexime.ime.FlexImeService
import com.yourname.flexime.snippets.SnippetConfig
import com.yourname.flexime.sync.FlexImeCloudClient
import com.yourname.flexime.theme.ThemeManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : Activity() {
    private lateinit var preferences: KeyboardPreferences
    private var settings = FlexImeSettings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = KeyboardPreferences(this)
        render()
    }

    private fun update(next: FlexImeSettings) {
        settings = next
        preferences.save(next)
    }

    /**
     * Rebuilds the whole screen from the stored settings, so a mode, a reset or a download shows
     * what was saved.
     */
    private fun render() {
        settings = preferences.read()
        val s = settings
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
        }
        root.addView(title("FlexIME 设置"))

        root.addView(section("模式与外观"))
        root.addView(choice("模式", FlexImeService.USER_MODES, s.modeId) {
            settings = preferences.applyMode(settings, it)
            render()
        })
        root.addView(choice("主题", ThemeManager.THEME_IDS, s.themeId) { update(settings.copy(themeId = it)) })
        root.addView(choice("默认布局", LAYOUT_IDS, s.defaultLayoutId) { update(settings.copy(defaultLayoutId = it)) })
        root.addView(choice("语音输入", listOf(FlexImeSettings.VOICE_MODE_BUILTIN, FlexImeSettings.VOICE_MODE_IFLYTEK), s.voiceInputMode) {
            update(settings.copy(voiceInputMode = it))
        })
        root.addView(choice("界面语言", listOf("zh", "en"), s.uiLanguage) { update(settings.copy(uiLanguage = it)) })

        root.addView(section("尺寸"))
        root.addView(slider("按键高度", 30, 88, s.keyHeightDp) { update(settings.copy(keyHeightDp = it)) })
        root.addView(slider("按键间距", 0, 12, s.keyGapDp) { update(settings.copy(keyGapDp = it)) })
        root.addView(slider("圆角", 0, 24, s.borderRadiusDp) { update(settings.copy(borderRadiusDp = it)) })
        root.addView(slider("按键字号", 10, 30, s.fontSizeSp) { update(settings.copy(fontSizeSp = it)) })
        root.addView(slider("候选栏高度", 30, 72, s.candidateHeightDp) { update(settings.copy(candidateHeightDp = it)) })
        root.addView(slider("候选字号", 10, 30, s.candidateFontSizeSp) { update(settings.copy(candidateFontSizeSp = it)) })
        root.addView(slider("底部留白", 0, 48, s.bottomSafeInsetDp) { update(settings.copy(bottomSafeInsetDp = it)) })

        root.addView(section("开关"))
        root.addView(toggle("始终显示候选栏", s.alwaysShowCandidateBar) { update(settings.copy(alwaysShowCandidateBar = it)) })
        root.addView(toggle("显示工具栏", s.showToolbar) { update(settings.copy(showToolbar = it)) })
        root.addView(toggle("工具栏展开", s.toolbarExpanded) { update(settings.copy(toolbarExpanded = it)) })
        root.addView(toggle("显示切换输入法键", s.showImePickerKey) { update(settings.copy(showImePickerKey = it)) })
        root.addView(toggle("显示设置键", s.showSettingsKey) { update(settings.copy(showSettingsKey = it)) })
        root.addView(toggle("显示左侧栏", s.showLeftSidebar) { update(settings.copy(showLeftSidebar = it)) })
        root.addView(toggle("键盘编辑模式", s.keyboardEditMode) { update(settings.copy(keyboardEditMode = it)) })
        root.addView(toggle("震动", s.haptic) { update(settings.copy(haptic = it)) })
        root.addView(toggle("按键音", s.sound) { update(settings.copy(sound = it)) })
        root.addView(toggle("候选栏显示拼音", s.showComposingInBar) { update(settings.copy(showComposingInBar = it)) })
        root.addView(toggle("英文自动大写", s.autoCapitalize) { update(settings.copy(autoCapitalize = it)) })
        root.addView(toggle("云同步", s.syncEnabled) { update(settings.copy(syncEnabled = it)) })
        root.addView(toggle("AI 候选", s.aiEnabled) { update(settings.copy(aiEnabled = it)) })

        root.addView(section("侧栏按钮"))
        val sideInput = EditText(this).apply { setText(s.sideButtonsJson) }
        root.addView(sideInput)
        root.addView(button("保存侧栏按钮") {
            val json = KeyboardPreferences.sideButtonsJson(KeyboardPreferences.parseSideButtons(sideInput.text.toString()))
            update(settings.copy(sideButtonsJson = json))
            sideInput.setText(json)
        })

        root.addView(section("行高历史"))
        KeyboardPreferences.parseRowWeightHistory(s.rowWeightHistoryJson).forEach { item ->
            val time = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(item.timestamp))
            root.addView(button("$time ${item.weightsJson} ${item.columnWeightsJson}") {
                update(settings.copy(rowWeightsJson = item.weightsJson, columnWeightsJson = item.columnWeightsJson))
                toast("已恢复行高")
            })
        }

        root.addView(section("片段"))
        val snippetInput = EditText(this).apply { setText(s.snippetConfigJson) }
        root.addView(snippetInput)
        root.addView(button("保存片段") {
            update(settings.copy(snippetConfigJson = SnippetConfig.fromJsonString(snippetInput.text.toString()).toJsonString()))
            toast("片段已保存")
        })

        root.addView(section("同步"))
        root.addView(textField("同步地址", s.syncBaseUrl) { update(settings.copy(syncBaseUrl = it)) })
        root.addView(textField("模型", s.stepModel) { update(settings.copy(stepModel = it)) })
        root.addView(button("上传配置与片段") { upload() })
        root.addView(button("下载配置与片段") { download() })

        root.addView(section("其他"))
        root.addView(button("恢复默认") {
            preferences.reset()
            render()
        })
        root.addView(button("反馈与诊断") { startActivity(Intent(this, FeedbackActivity::class.java)) })
        root.addView(button("隐私政策") { startActivity(Intent(this, PrivacyPolicyActivity::class.java)) })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun upload() {
        val client = FlexImeCloudClient(settings)
        client.pushConfig { config ->
            client.pushSnippets(settings.snippetConfigJson) { snippets ->
                val ok = config.isSuccess && snippets.isSuccess
                runOnUiThread { toast(if (ok) "已上传" else "上传失败") }
            }
        }
    }

    private fun download() {
        val client = FlexImeCloudClient(settings)
        client.fetchConfig { config ->
            client.fetchSnippets { snippets ->
                runOnUiThread {
                    val fetched = config.getOrNull()
                    if (fetched == null || snippets.isFailure) {
                        toast("下载失败")
                    } else {
                        update(fetched.copy(snippetConfigJson = snippets.getOrDefault(fetched.snippetConfigJson)))
                        render()
                        toast("已下载")
                    }
                }
            }
        }
    }

    private fun choice(label: String, options: List<String>, current: String, onChanged: (String) -> Unit): LinearLayout =
        row(label).apply {
            addView(Spinner(this@SettingsActivity).apply {
                adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_item, options)
                setSelection(options.indexOf(current).coerceAtLeast(0))
                onItemSelectedListener = ChoiceSpinnerItemSelectedListener(options, onChanged)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

    private fun slider(label: String, min: Int, max: Int, current: Int, onChanged: (Int) -> Unit): LinearLayout =
        row(label).apply {
            val valueText = TextView(this@SettingsActivity).apply { text = current.toString() }
            addView(SeekBar(this@SettingsActivity).apply {
                this.max = max - min
                setOnSeekBarChangeListener(SliderSeekBarChangeListener(min, valueText, onChanged))
                progress = current.coerceIn(min, max) - min
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(valueText)
        }

    private fun toggle(label: String, checked: Boolean, onChanged: (Boolean) -> Unit): CheckBox =
        CheckBox(this).apply {
            text = label
            isChecked = checked
            setOnCheckedChangeListener { _, value -> onChanged(value) }
        }

    private fun textField(label: String, value: String, onChanged: (String) -> Unit): LinearLayout =
        row(label).apply {
            addView(EditText(this@SettingsActivity).apply {
                setText(value)
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) = onChanged(s?.toString().orEmpty())
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

    private fun row(label: String): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(TextView(this@SettingsActivity).apply {
            text = label
            minWidth = dp(96)
        })
    }

    private fun button(label: String, action: () -> Unit): Button = Button(this).apply {
        text = label
        setOnClickListener { action() }
    }

    private fun title(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 24f
        setPadding(0, 0, 0, dp(10))
    }

    private fun section(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(0, dp(16), 0, dp(6))
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** The layout ids that LayoutParser knows. */
        private val LAYOUT_IDS = listOf("pinyin_9", "pinyin_cn", "iflytek9", "qwerty_en", "symbols", "code", "emoji", "edit_panel", "menu_panel", "skin_store")
    }
}
