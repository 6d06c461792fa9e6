/*
 * Implements an Android input method that builds its own keyboard window: a slot holding a toolbar
 * and a candidate bar, a selection toolbar, a clipboard panel, the key grid and a bottom spacer.
 * Every key gesture goes through handleAction. On pinyin layouts, typed letters collect in
 * composingBuffer and are shown as composing text. PinyinEngine candidates plus matches from a
 * fixed English word list are offered for them. Committing a pinyin candidate teaches the engine
 * and, when sync is on, pushes it through FlexImeCloudClient. Snippet abbreviations expand on a
 * delimiter, on tab or instantly, with a one-step undo on the next delete. A broadcast receiver
 * and the static instance let outside commands inject text, keys, layouts and modes, and text is
 * queued while no input connection exists.
 */
package com.yourname.flexime.ime

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.yourname.flexime.diagnostics.VoiceInputHostActivity
import com.yourname.flexime.diagnostics.VoiceInputRequest
import com.yourname.flexime.engine.PinyinEngine
import com.yourname.flexime.keyboard.CandidateBarView
import com.yourname.flexime.keyboard.ClipboardCenterView
import com.yourname.flexime.keyboard.FlexKeyboardView
import com.yourname.flexime.keyboard.KeyActionHandler
import com.yourname.flexime.layout.KeyAction
import com.yourname.flexime.layout.KeyboardKey
import com.yourname.flexime.layout.KeyboardLayout
import com.yourname.flexime.layout.LayoutParser
import com.yourname.flexime.settings.FlexImeSettings
import com.yourname.flexime.settings.KeyboardPreferences
import com.yourname.flexime.settings.SettingsActivity
import com.yourname.flexime.snippets.SnippetConfig
import com.yourname.flexime.snippets.SnippetEngine
import com.yourname.flexime.snippets.SnippetItem
import com.yourname.flexime.snippets.SnippetTriggerMode
import com.yourname.flexime.snippets.SnippetUndoState
import com.yourname.flexime.sync.FlexImeCloudClient
import com.yourname.flexime.theme.KeyboardTheme
import com.yourname.flexime.theme.ThemeManager
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.text.Regex

/**
 * Many members check isInitialized because external commands and lifecycle callbacks can reach
 * this service before onCreateInputView has built the views.
 */
class FlexImeService : InputMethodService(), ClipboardCenterView.Host {
    private lateinit var parser: LayoutParser
    private lateinit var themeManager: ThemeManager
    private lateinit var preferences: KeyboardPreferences
    private lateinit var snippetEngine: SnippetEngine
    private lateinit var actionHandler: KeyActionHandler
    /**
     * Replaced as a whole through copy on every change, and followed by preferences.save only
     * where the change must persist. It is re-read in onCreateInputView and on every onStartInput,
     * so values written by the settings screen replace unsaved in-memory edits.
     */
    private var settings = FlexImeSettings()
    /**
     * Used only until onCreateInputView loads the theme named by settings.themeId.
     */
    private var theme = KeyboardTheme("iflytek_light", "iFlytek Light")
    /**
     * Overwritten by settings.defaultLayoutId in onCreate. loadLayout assigns it before parsing,
     * so the toolbar's page label always names the layout last requested.
     */
    private var currentLayoutId = "pinyin_9"
    private var currentLayout: KeyboardLayout? = null
    /**
     * Holds the not-yet-committed lowercase input. handleEngineInput caps it at
     * maxComposingLength: with 30 characters buffered, typing "abcd" appends only "ab".
     */
    private val composingBuffer = StringBuilder()
    private val maxComposingLength = 32

    private lateinit var candidateBar: CandidateBarView
    private var toolbar: LinearLayout? = null
    private var toolbarSlot: FrameLayout? = null
    private var selectionToolbar: LinearLayout? = null
    private lateinit var keyboardView: FlexKeyboardView
    private lateinit var debugStatusView: TextView
    private var lastLatinCandidates: List<String> = emptyList()
    private lateinit var clipboardCenter: ClipboardCenterView
    private lateinit var inputRoot: LinearLayout
    private var bottomSpacer: View? = null
    /**
     * Bottom system-bar inset last reported to the root's insets listener. updateBottomSpacer adds
     * settings.bottomSafeInsetDp to it.
     */
    private var systemBottomInsetPx: Int = 0

    /**
     * Recomputed in both onStartInput and onStartInputView. When true, it suppresses learning,
     * cloud pushes, voice input, AI suggestions, quick-add and text readback.
     */
    private var passwordField: Boolean = false
    /**
     * While true, renderCandidates treats the composition as a snippet search query instead of
     * pinyin.
     */
    private var snippetSearchMode: Boolean = false
    private var snippetSearchIndex: Int = 0
    private var snippetSearchMatches: List<SnippetItem> = emptyList()
    /**
     * Set only by tryHandleSnippetTrigger, and cleared by any insertText or keyCode action and by
     * each new input start. As a result, only a delete pressed right after an expansion can revert
     * it.
     */
    private var snippetUndoState: SnippetUndoState? = null

    /**
     * Incremented for each voice launch, so a result carrying an older id fails the id checks in
     * hasVoiceRequest and submitVoiceResult.
     */
    private var voiceRequestId = 0
    /**
     * At most one voice request is outstanding. startVoiceInput refuses to start another while
     * this is non-null.
     */
    private var voiceRequest: VoiceInputRequest? = null
    /**
     * Carries the voice-result expiry timer; onDestroy removes everything posted to it.
     */
    private val voiceHandler = Handler(Looper.getMainLooper())

    private var clipboardListener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private val clipboardManager: ClipboardManager? by lazy {
        getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
    }

    /**
     * Created lazily but first touched in onCreate through setFuzzyEnabled, so it exists before
     * any input arrives.
     */
    private val pinyinEngine by lazy {
        PinyinEngine(this)
    }
    /**
     * Limits non-forced lexicon syncs to one per 60 seconds. It advances only when a remote
     * lexicon was actually merged.
     */
    private var lastLexiconSyncMs: Long = 0L
    /**
     * Keeps failures from stacking more than one pending retry timer.
     */
    private var lexiconRetryScheduled: Boolean = false
    /**
     * Carries the lexicon retry timer; onDestroy removes everything posted to it.
     */
    private val retryHandler = Handler(Looper.getMainLooper())

    /**
     * Order matters here. Settings are read before syncLexicon, which returns early unless
     * settings.syncEnabled is set. The helpers exist before the receiver and clipboard listener
     * are registered, since those can call back into the service at once.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(LOG_TAG, "onCreate")
        instance = this
        parser = LayoutParser(this)
        themeManager = ThemeManager(this)
        preferences = KeyboardPreferences(this)
        snippetEngine = SnippetEngine(this)
        settings = preferences.read()
        currentLayoutId = settings.defaultLayoutId
        pinyinEngine.setFuzzyEnabled(true)
        // force = true skips the 60-second throttle for the first sync.
        syncLexicon(force = true)
        // The callbacks let KeyActionHandler switch layouts, feed letters into the composition and
        // handle the space key. The fourth callback always answers false.
        actionHandler = KeyActionHandler(
            { loadLayout(it) },
            { handleEngineInput(it) },
            { commitCandidateOrSpace() },
            { _, _ -> false }
        )
        registerAdbReceiver()
        registerClipboardMonitor()
    }

    private var adbReceiver: AdbInputReceiver? = null

    /**
     * Idempotent. Registering with the DUMP permission means only senders holding it are delivered
     * to. From API 33 a dynamic receiver must declare its export flag, and RECEIVER_EXPORTED lets
     * broadcasts from outside the app reach it.
     */
    private fun registerAdbReceiver() {
        if (adbReceiver != null) return
        val filter = IntentFilter().apply {
            addAction("ADB_INPUT_TEXT")
            addAction("ADB_INPUT_CHARS")
            addAction("ADB_INPUT_KEYCODE")
            addAction("ADB_CLEAR_TEXT")
            addAction("ADB_GET_TEXT")
            addAction("FLEX_SET_LAYOUT")
            addAction("FLEX_SET_MODE")
            addAction("FLEX_GET_STATE")
        }
        adbReceiver = AdbInputReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                adbReceiver,
                filter,
                "android.permission.DUMP",
                null,
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(adbReceiver, filter, "android.permission.DUMP", null)
        }
        Log.i(LOG_TAG, "ADB receiver registered (dynamic)")
    }

    /**
     * Any exception from unregisterReceiver, such as for a receiver that was never registered, is
     * swallowed so teardown always completes.
     */
    private fun unregisterAdbReceiver() {
        adbReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (_: Throwable) {
            }
        }
        adbReceiver = null
    }

    /**
     * instance is cleared first so static callers stop reaching a dying service, and a sync that
     * fails later schedules no retry. The pending voice expiry timer is removed before the state it
     * checks is dropped, and the pending lexicon retry with it.
     */
    override fun onDestroy() {
        instance = null
        voiceHandler.removeCallbacksAndMessages(null)
        voiceRequest = null
        retryHandler.removeCallbacksAndMessages(null)
        unregisterAdbReceiver()
        pinyinEngine.flush()
        unregisterClipboardMonitor()
        super.onDestroy()
    }

    /**
     * Settings are re-read so a recreated view reflects saved changes. The candidate bar is built
     * before the keyboard because the keyboard's preview callback and the toolbar's visibility
     * both refer to it. loadLayout runs before rebuildInputRoot so the first render already uses
     * the filtered layout.
     */
    override fun onCreateInputView(): View {
        Log.i(LOG_TAG, "onCreateInputView start")
        settings = preferences.read()
        theme = KeyboardPreferences.applyToTheme(themeManager.loadById(settings.themeId), settings)
        candidateBar = CandidateBarView(this).apply {
            applyTheme(theme)
            uiLanguage = settings.uiLanguage
            render(emptyList(), { commitCandidate(it) })
            // The toolbar and candidate bar share one slot: whenever the bar shows, the toolbar is
            // hidden, and the reverse, unless showToolbar is off and the toolbar stays hidden.
            onShowChanged = { showing ->
                this@FlexImeService.toolbar?.visibility = toolbarVisibility(showing)
            }
        }
        keyboardView = FlexKeyboardView(this).apply {
            applyTheme(theme)
            rowWeights = KeyboardPreferences.parseRowWeights(settings.rowWeightsJson)
            editMode = settings.keyboardEditMode
            columnWeights = KeyboardPreferences.parseColumnWeights(settings.columnWeightsJson)
            // Calls with commit false only update the in-memory settings. commit true also appends
            // a history entry built from these rows plus the view's current column weights, then
            // saves.
            onRowWeightsChanged = { weights, commit ->
                settings = settings.copy(rowWeightsJson = KeyboardPreferences.rowWeightsJson(weights))
                if (commit) {
                    settings = settings.copy(
                        rowWeightHistoryJson = KeyboardPreferences.recordRowWeightHistory(
                            settings.rowWeightHistoryJson,
                            weights,
                            this@apply.columnWeights
                        )
                    )
                    preferences.save(settings)
                }
            }
            // Same scheme as the row callback, but the new column weights are also pushed back
            // into the view before being stored.
            onColumnWeightsChanged = { weights, commit ->
                this@apply.columnWeights = weights
                settings = settings.copy(columnWeightsJson = KeyboardPreferences.columnWeightsJson(weights))
                if (commit) {
                    settings = settings.copy(
                        rowWeightHistoryJson = KeyboardPreferences.recordRowWeightHistory(
                            settings.rowWeightHistoryJson,
                            this@apply.rowWeights,
                            weights
                        )
                    )
                    preferences.save(settings)
                }
            }
            // A long press falls back to the tap action when the key defines none; swipes without
            // a bound action do nothing.
            onKeyTap = { key -> handleAction(key.tap) }
            onKeyLongPress = { key -> handleAction(key.longPress ?: key.tap) }
            onKeySwipeUp = { key -> key.swipeUp?.let { handleAction(it) } }
            onKeySwipeDown = { key -> key.swipeDown?.let { handleAction(it) } }
            onKeySwipeLeft = { key -> key.swipeLeft?.let { handleAction(it) } }
            onKeySwipeRight = { key -> key.swipeRight?.let { handleAction(it) } }
            // Previewing any key collapses the candidate bar so it does not cover the keyboard.
            onKeyPreview = { key -> if (key != null) this@FlexImeService.candidateBar.collapse() }
        }
        clipboardCenter = ClipboardCenterView(this, this)
        // Needs keyboardView to exist; it returns early otherwise.
        configureSidebar()
        loadLayout(currentLayoutId)
        inputRoot = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        rebuildInputRoot()
        Log.i(LOG_TAG, "onCreateInputView end")
        return inputRoot
    }

    /**
     * A fresh start (not a restart) resets to the default layout. Any pending composition is
     * discarded, not committed. Queued external text is flushed now that a connection may exist.
     * The snippet undo is cleared so a delete in the new field cannot revert an expansion from the
     * old one.
     */
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        Log.i(LOG_TAG, "onStartInput restarting=$restarting")
        settings = preferences.read()
        syncLexicon()
        applyKeyboardGeometrySettings()
        passwordField = isPasswordField(attribute)
        clearComposition()
        // The original editor may be back after the voice activity closes, so a stored voice
        // result is delivered here.
        returnVoiceResult(attribute)
        if (!restarting && currentLayoutId != settings.defaultLayoutId) {
            loadLayout(settings.defaultLayoutId)
        }
        flushPendingAdbInputs()
        snippetUndoState = null
    }

    /**
     * passwordField is recomputed from this callback's EditorInfo, and the sidebar is rebuilt so
     * aiSuggest buttons disappear in password fields. Delivering the voice result again covers the
     * case where only this callback sees the restored editor.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        passwordField = isPasswordField(info)
        Log.i(LOG_TAG, "onStartInputView restarting=$restarting inputType=${info?.inputType ?: -1} pkg=${info?.packageName ?: "?"} password=$passwordField")
        configureSidebar()
        currentLayout?.let { keyboardView.render(it) }
        refreshToolbar()
        returnVoiceResult(info)
    }

    /**
     * Reapplies row and column weights and edit mode from freshly read settings, then re-renders.
     * Does nothing before the keyboard view exists.
     */
    private fun applyKeyboardGeometrySettings() {
        if (!::keyboardView.isInitialized) return
        keyboardView.rowWeights = KeyboardPreferences.parseRowWeights(settings.rowWeightsJson)
        keyboardView.columnWeights = KeyboardPreferences.parseColumnWeights(settings.columnWeightsJson)
        keyboardView.editMode = settings.keyboardEditMode
        currentLayout?.let { keyboardView.render(it) }
    }

    /**
     * Refused in password fields, without an editor or connection, or while another request is
     * pending. If the host activity cannot be launched, the request is cleared so the next tap can
     * try again.
     */
    private fun startVoiceInput() {
        if (passwordField) {
            Toast.makeText(this, "密码字段不支持语音输入", Toast.LENGTH_SHORT).show()
            return
        }
        val editorInfo = currentInputEditorInfo ?: return
        if (currentInputConnection == null || voiceRequest != null) return
        voiceRequestId += 1
        val request = VoiceInputRequest(voiceRequestId, editorInfo)
        voiceRequest = request
        try {
            startActivity(VoiceInputHostActivity.intent(this, request.id, settings.voiceInputMode))
        } catch (_: ActivityNotFoundException) {
            voiceRequest = null
            Toast.makeText(this, "无法打开语音输入", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Lets the voice host check that its request is still the current one.
     */
    internal fun hasVoiceRequest(requestId: Int): Boolean = voiceRequest?.id == requestId

    /**
     * A blank result without the switch flag cancels the request. Otherwise the result is stored
     * for returnVoiceResult to deliver when the original editor restarts.
     */
    internal fun submitVoiceResult(
        requestId: Int,
        text: String?,
        switchToIflytek: Boolean = false
    ) {
        val request = voiceRequest?.takeIf { it.id == requestId } ?: return
        if (text.isNullOrBlank() && !switchToIflytek) {
            voiceRequest = null
            return
        }
        request.result = text
        request.switchToIflytek = switchToIflytek
        // If nothing delivered the result within 8 seconds, the request is dropped with a toast.
        // The identity check keeps a newer request from being cleared by an older timer.
        voiceHandler.postDelayed({
            if (voiceRequest === request) {
                voiceRequest = null
                Toast.makeText(this, "原输入框未恢复，请回到原应用重试", Toast.LENGTH_SHORT).show()
            }
        }, 8000)
    }

    /**
     * Acts only once a result or the switch flag is set. A different editor or a password field
     * discards the result.
     */
    private fun returnVoiceResult(attribute: EditorInfo?) {
        val pending = voiceRequest ?: return
        if (pending.result == null && !pending.switchToIflytek) return
        val current = attribute ?: return
        if (!pending.matches(current) || isPasswordField(current)) {
            voiceRequest = null
            Toast.makeText(this, "输入框已切换，语音结果未插入", Toast.LENGTH_SHORT).show()
            return
        }
        val connection = currentInputConnection ?: return
        // For the switch flag, the request ends at once. The service switches to an enabled input
        // method with a fixed package name, or asks the user to enable it when it is absent.
        if (pending.switchToIflytek) {
            voiceRequest = null
            val imm = getSystemService(InputMethodManager::class.java)
            val iflytek = imm?.enabledInputMethodList?.firstOrNull {
                it.packageName == "com.iflytek.inputmethod.oem"
            }
            if (iflytek == null) {
                Toast.makeText(this, "请先在系统设置中启用讯飞输入法", Toast.LENGTH_SHORT).show()
            } else {
                switchInputMethod(iflytek.id)
                Toast.makeText(this, "请按讯飞键盘的麦克风", Toast.LENGTH_SHORT).show()
            }
            return
        }
        val text = pending.result ?: return
        // The request is kept when commitText returns false, so a later input start can retry
        // until the expiry timer fires.
        if (connection.commitText(text, 1)) {
            voiceRequest = null
            Log.i(LOG_TAG, "voice result committed to original editor")
        }
    }

    /**
     * A null EditorInfo is classified as inputType 0.
     */
    private fun isPasswordField(info: EditorInfo?): Boolean {
        return InputFieldClassifier.isPassword(info?.inputType ?: 0)
    }

    /**
     * Always true, so the framework shows this soft input view whenever it evaluates the question.
     */
    override fun onEvaluateInputViewShown(): Boolean {
        Log.i(LOG_TAG, "onEvaluateInputViewShown")
        return true
    }

    override fun onShowInputRequested(flags: Int, configChange: Boolean): Boolean {
        Log.i(LOG_TAG, "onShowInputRequested flags=$flags configChange=$configChange")
        return super.onShowInputRequested(flags, configChange).also {
            Log.i(LOG_TAG, "onShowInputRequested result=$it")
        }
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        Log.i(LOG_TAG, "onWindowHidden")
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        Log.i(LOG_TAG, "onFinishInputView finishingInput=$finishingInput")
    }

    /**
     * Children are added top to bottom. First comes the slot, where the candidate bar is added
     * after the toolbar and so draws above it. Then the hidden selection toolbar, the clipboard
     * panel, the keyboard and a spacer. requestApplyInsets makes the listener run for the new
     * tree.
     */
    private fun rebuildInputRoot() {
        inputRoot.removeAllViews()
        inputRoot.setBackgroundColor(parseColor(theme.backgroundColor, Color.rgb(233, 236, 242)))
        inputRoot.setOnApplyWindowInsetsListener { _, insets ->
            systemBottomInsetPx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.systemBars()).bottom
            } else {
                @Suppress("DEPRECATION")
                insets.systemWindowInsetBottom
            }
            updateBottomSpacer()
            insets
        }
        val slot = FrameLayout(this)
        toolbar = toolbarView().apply {
            visibility = toolbarVisibility(candidateBar.visibility == View.VISIBLE)
            attachResizeHandle(this)
        }
        slot.addView(toolbar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // A rebuild (a mode change) moves the bar out of the slot it sat in before.
        toolbarSlot?.removeView(candidateBar)
        slot.addView(candidateBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        toolbarSlot = slot
        // The slot is never shorter than 40dp: candidateHeightDp 36 gives 40dp, 48 gives 48dp.
        inputRoot.addView(slot, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxOf(dp(40), dp(theme.candidateHeightDp))))
        selectionToolbar = buildSelectionToolbar().apply {
            visibility = View.GONE
            inputRoot.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36)))
        }
        inputRoot.addView(clipboardCenter, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        inputRoot.addView(keyboardView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        bottomSpacer = View(this).also {
            inputRoot.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
        }
        updateBottomSpacer()
        inputRoot.requestApplyInsets()
    }

    /**
     * Example: an inset of 63px plus bottomSafeInsetDp 8 at density 2.625 gives 63 + 21 = 84px.
     * The layout params are reassigned only when the height changes, to avoid needless relayouts.
     */
    private fun updateBottomSpacer() {
        val spacer = bottomSpacer ?: return
        val height = systemBottomInsetPx + dp(settings.bottomSafeInsetDp)
        val params = spacer.layoutParams as? LinearLayout.LayoutParams ?: return
        if (params.height != height) {
            params.height = height
            spacer.layoutParams = params
        }
    }

    /**
     * Each button gets a share of the row by weight. The arrows take 0.70 and the text actions
     * 0.9, and labels follow settings.uiLanguage through ui.
     */
    private fun buildSelectionToolbar(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(6), dp(3), dp(6), dp(3))
            setBackgroundColor(parseColor(theme.candidateBackgroundColor, Color.rgb(246, 247, 250)))
            addActionKey(this, "←", 0.70f) { moveCursor(-1) }
            addActionKey(this, "→", 0.70f) { moveCursor(1) }
            addActionKey(this, ui("全选", "Select all"), 0.9f) { selectAll() }
            addActionKey(this, ui("剪切", "Cut"), 0.9f) { cutSelection() }
            addActionKey(this, ui("复制", "Copy"), 0.9f) { copySelection() }
            addActionKey(this, ui("粘贴", "Paste"), 0.9f) { pasteClipboard() }
            addActionKey(this, ui("删除", "Delete"), 0.9f) { deleteSelection() }
        }
    }

    /**
     * A width of 0 with a weight makes LinearLayout divide the row in proportion to the weights.
     */
    private fun addActionKey(target: LinearLayout, label: String, weight: Float, action: () -> Unit) {
        target.addView(TextView(this).apply {
            text = label
            textSize = 14f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(parseColor(theme.candidateTextColor, Color.rgb(16, 24, 32)))
            isClickable = true
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight))
    }

    /**
     * Sends |direction| down/up arrow pairs: -1 moves one step left, 1 one step right.
     */
    private fun moveCursor(direction: Int) {
        val ic = currentInputConnection ?: return
        repeat(kotlin.math.abs(direction)) {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, if (direction < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, if (direction < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT))
        }
    }

    private fun selectAll() {
        currentInputConnection?.performContextMenuAction(android.R.id.selectAll)
    }

    private fun cutSelection() {
        currentInputConnection?.performContextMenuAction(android.R.id.cut)
    }

    private fun copySelection() {
        currentInputConnection?.performContextMenuAction(android.R.id.copy)
    }

    private fun pasteClipboard() {
        currentInputConnection?.performContextMenuAction(android.R.id.paste)
    }

    /**
     * With no selection it acts as backspace and deletes one character (a whole code point) before
     * the cursor. With a selection, committing an empty string replaces it.
     */
    private fun deleteSelection() {
        val ic = currentInputConnection ?: return
        val selected = ic.getSelectedText(0)
        if (selected.isNullOrEmpty()) {
            ic.deleteSurroundingTextInCodePoints(1, 0)
        } else {
            ic.commitText("", 1)
        }
    }

    /**
     * Called from renderCandidates, so each composition change or clear re-derives visibility from
     * whether the editor has a selection. That can override a manual toggle by showCursorActions.
     */
    private fun refreshSelectionToolbar() {
        val ic = currentInputConnection ?: return
        val hasSelection = !ic.getSelectedText(0).isNullOrEmpty()
        selectionToolbar?.visibility = if (hasSelection) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilt on every refresh so the mode, page and edit labels reflect current settings. When
     * collapsed, only the menu toggle is added.
     */
    private fun toolbarView(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(4), dp(2), 0, dp(2))
            setBackgroundColor(parseColor(theme.candidateBackgroundColor, Color.rgb(246, 247, 250)))
            val collapsed = !settings.toolbarExpanded
            val toggleLabel = if (collapsed) "菜单 ▾" else "菜单 ▴"
            addToolbarKey(this, toggleLabel, 1.20f) { toggleToolbar() }
            if (collapsed) return@apply
            addToolbarDivider(this)
            addToolbarKey(this, modeLabel(settings.modeId), 0.90f) { cycleMode() }
            addToolbarDivider(this)
            addToolbarKey(this, pageLabel(currentLayoutId), 0.65f) { cyclePage() }
            addToolbarDivider(this)
            addToolbarKey(this, "剪贴", 0.90f) { clipboardCenter.toggle() }
            addToolbarKey(this, "光标", 0.90f) { showCursorActions() }
            addToolbarKey(this, "表情", 0.90f) { loadLayout("emoji") }
            addToolbarKey(this, "代码", 0.90f) { loadLayout("code") }
            addToolbarKey(this, if (settings.keyboardEditMode) "完成" else "编辑", 0.90f) {
                toggleKeyboardEditMode()
            }
            // The pressed view is passed along as the popup menu's anchor.
            addToolbarKey(this, "更多", 0.90f) { showMoreActions(it) }
        }
    }

    /**
     * The toolbar shows only while the candidate bar is hidden and showToolbar is on.
     */
    private fun toolbarVisibility(barShowing: Boolean): Int =
        if (barShowing || !settings.showToolbar) View.GONE else View.VISIBLE

    private fun toggleToolbar() {
        settings = settings.copy(toolbarExpanded = !settings.toolbarExpanded)
        preferences.save(settings)
        refreshToolbar()
    }

    /**
     * The layout is re-rendered so keys redraw in or out of edit mode, and the toolbar label
     * switches between its two states.
     */
    private fun toggleKeyboardEditMode() {
        settings = settings.copy(keyboardEditMode = !settings.keyboardEditMode)
        preferences.save(settings)
        keyboardView.editMode = settings.keyboardEditMode
        currentLayout?.let { keyboardView.render(it) }
        refreshToolbar()
    }

    /**
     * Each height change updates settings and theme in memory only. The second callback saves. It
     * is attached to every new toolbar so the handle follows rebuilds.
     */
    private fun attachResizeHandle(target: LinearLayout) {
        keyboardView.installResizeHandle(
            { height ->
                settings = settings.copy(keyHeightDp = height)
                theme = KeyboardPreferences.applyToTheme(theme, settings)
            },
            { preferences.save(settings) },
            target
        )
    }

    private fun addToolbarDivider(target: LinearLayout) {
        target.addView(View(this).apply {
            // Translucent black on light backgrounds, translucent white on dark ones.
            setBackgroundColor(if (isLightTheme()) 0x22000000 else 0x33FFFFFF)
        }, LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT).apply {
            setMargins(dp(5), dp(9), dp(5), dp(9))
        })
    }

    private fun addToolbarKey(target: LinearLayout, label: String, weight: Float, action: (View) -> Unit) {
        target.addView(TextView(this).apply {
            text = label
            textSize = 12.5f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(parseColor(theme.candidateTextColor, Color.rgb(16, 24, 32)))
            isClickable = true
            setOnClickListener { action(this) }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight))
    }

    /**
     * Any uiLanguage other than "en" yields the Chinese label.
     */
    private fun ui(zh: String, en: String): String = if (settings.uiLanguage == "en") en else zh

    /**
     * Weighted luminance on a 0–255 scale. Background (233, 236, 242) gives (69667 + 138532 +
     * 27588) / 1000 = 235, which is above 160, so light. An unparsable color falls back to a dark
     * value near 16, so it counts as dark.
     */
    private fun isLightTheme(): Boolean {
        val c = parseColor(theme.backgroundColor, Color.rgb(16, 16, 20))
        val lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
        return lum > 160
    }

    /**
     * Each view is guarded because a theme can be applied before onCreateInputView has built them.
     */
    private fun applyThemeToViews() {
        if (::candidateBar.isInitialized) {
            candidateBar.applyTheme(theme)
            candidateBar.uiLanguage = settings.uiLanguage
        }
        if (::keyboardView.isInitialized) {
            keyboardView.applyTheme(theme)
        }
        if (::inputRoot.isInitialized) {
            inputRoot.setBackgroundColor(parseColor(theme.backgroundColor, Color.rgb(233, 236, 242)))
            refreshToolbar()
        }
    }

    /**
     * Toggles the selection toolbar by hand; the next renderCandidates may hide it again.
     */
    private fun showCursorActions() {
        selectionToolbar?.visibility = if (selectionToolbar?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * The AI item appears only when AI is enabled and the field is not a password. The picker item
     * appears only when showImePickerKey is set.
     */
    private fun showMoreActions(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add(ui("设置", "Settings")).setOnMenuItemClickListener {
            openSettings()
            true
        }
        menu.menu.add(ui("快速添加", "Quick add")).setOnMenuItemClickListener {
            quickAddSnippet()
            true
        }
        menu.menu.add(ui("搜索片段", "Search snippets")).setOnMenuItemClickListener {
            toggleSnippetSearch()
            true
        }
        menu.menu.add(ui("输入历史", "History")).setOnMenuItemClickListener {
            cloudHistory()
            true
        }
        if (settings.aiEnabled && !passwordField) {
            menu.menu.add("AI").setOnMenuItemClickListener {
                aiSuggest()
                true
            }
        }
        menu.menu.add(ui("表情", "Emoji")).setOnMenuItemClickListener {
            loadLayout("emoji")
            true
        }
        menu.menu.add(ui("代码键盘", "Code keyboard")).setOnMenuItemClickListener {
            loadLayout("code")
            true
        }
        if (settings.showImePickerKey) {
            menu.menu.add(ui("切换输入法", "Switch IME")).setOnMenuItemClickListener {
                showInputMethodPicker()
                true
            }
        }
        menu.show()
    }

    /**
     * Does nothing before the slot exists. The new toolbar goes in at index 0 so it stays beneath
     * the candidate bar in the frame's drawing order.
     */
    private fun refreshToolbar() {
        val slot = toolbarSlot ?: return
        slot.removeView(toolbar)
        toolbar = toolbarView().apply {
            visibility = toolbarVisibility(candidateBar.visibility == View.VISIBLE)
            attachResizeHandle(this)
        }
        slot.addView(toolbar, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Checks run in this order: commands that ignore composition, backspace inside a composition,
     * snippet triggers, snippet undo, committing the composition before other input, Enter, the
     * clipboard shortcut, and finally KeyActionHandler.
     */
    private fun handleAction(action: KeyAction) {
        when (action.type) {
            "openSettings" -> {
                openSettings()
                return
            }
            "backToMain" -> {
                loadLayout(settings.defaultLayoutId)
                return
            }
            "toggleClipboard" -> {
                clipboardCenter.toggle()
                return
            }
            "applyTheme" -> {
                // An action without a theme id is ignored. The layout is reloaded afterwards so
                // keys render with the new theme.
                val themeId = action.value ?: return
                settings = settings.copy(themeId = themeId)
                preferences.save(settings)
                theme = KeyboardPreferences.applyToTheme(themeManager.loadById(themeId), settings)
                applyThemeToViews()
                loadLayout(currentLayoutId)
                return
            }
            "cycleMode" -> {
                cycleMode()
                return
            }
            "toggleSnippetSearch" -> {
                toggleSnippetSearch()
                return
            }
            "cyclePage" -> {
                cyclePage()
                return
            }
            "cloudHistory" -> {
                cloudHistory()
                return
            }
            "aiSuggest" -> {
                aiSuggest()
                return
            }
            "cloudClipboard" -> {
                cloudClipboard()
                return
            }
            "startVoiceInput" -> {
                startVoiceInput()
                return
            }
            "showInputMethodPicker" -> {
                showInputMethodPicker()
                return
            }
            "placeholder", "noop" -> return
            "clearComposition" -> {
                clearComposition()
                return
            }
            "quickAddSnippet" -> {
                quickAddSnippet()
                return
            }
            "showCursorActions" -> {
                showCursorActions()
                return
            }
        }
        // Backspace edits the composition first: "nihao" becomes "niha" and the candidates
        // refresh.
        if (action.type == "delete" && composingBuffer.isNotEmpty()) {
            composingBuffer.deleteAt(composingBuffer.length - 1)
            updateComposingText(currentInputConnection)
            return
        }
        // Snippet triggers apply only with an empty composition and when the engine enables
        // snippets for this editor. A delimiter or tab is consumed only when a match expands.
        if (action.type == "insertText") {
            val inserted = action.value.orEmpty()
            val config = snippetConfig()
            if (composingBuffer.isEmpty() && snippetEngine.shouldEnable(config, currentInputEditorInfo)) {
                if (config.triggerMode == SnippetTriggerMode.DELIMITER && snippetEngine.isDelimiter(inserted)) {
                    if (tryHandleSnippetTrigger(inserted, currentInputConnection)) return
                }
                if (config.triggerMode == SnippetTriggerMode.TAB && snippetEngine.isTab(inserted)) {
                    if (tryHandleSnippetTrigger(inserted, currentInputConnection)) return
                }
                // In INSTANT mode the text is committed first and then checked against what
                // precedes the cursor. Either way the action ends here and never reaches
                // KeyActionHandler.
                if (config.triggerMode == SnippetTriggerMode.INSTANT) {
                    currentInputConnection?.commitText(inserted, 1)
                    if (tryHandleSnippetTrigger("", currentInputConnection)) return
                    snippetUndoState = null
                    return
                }
            }
        }
        // With no composition, a delete first tries to revert the latest expansion.
        if (action.type == "delete" && maybeUndoSnippet()) return
        if (action.type == "insertText" || action.type == "keyCode") {
            snippetUndoState = null
        }
        // With a composition, typed text commits the top candidate and then itself: buffer "ni"
        // plus "," gives the first candidate followed by ",". Enter and layout switches likewise
        // commit first.
        if (composingBuffer.isNotEmpty()) {
            when (action.type) {
                "insertText" -> {
                    val text = action.value.orEmpty()
                    commitCandidate(pinyinEngine.firstCandidate(composingBuffer.toString()))
                    if (text.isNotEmpty()) currentInputConnection?.commitText(text, 1)
                    return
                }
                "keyCode" -> {
                    if (action.value == "KEYCODE_ENTER") {
                        commitCandidate(pinyinEngine.firstCandidate(composingBuffer.toString()))
                        performEnterAction()
                        return
                    }
                }
                "switchLayout" -> {
                    commitCandidate(pinyinEngine.firstCandidate(composingBuffer.toString()))
                    action.value?.let { loadLayout(it) }
                    return
                }
            }
        }
        // Enter with no composition goes to the editor action logic instead of KeyActionHandler.
        if (action.type == "keyCode" && action.value == "KEYCODE_ENTER") {
            performEnterAction()
            return
        }
        if (action.type == "shortcut" && action.value == "CLIPBOARD") {
            clipboardCenter.toggle()
            return
        }
        actionHandler.handle(effectiveAction(action), currentInputConnection)
    }

    /**
     * Auto-capitalizes only a single lowercase letter typed with no composition. The letter is
     * capitalized when nothing precedes the cursor or the previous character is whitespace or
     * listed punctuation: "h" after "." becomes "H", after "a" it stays "h".
     */
    private fun effectiveAction(action: KeyAction): KeyAction {
        if (!settings.autoCapitalize || action.type != "insertText") return action
        val text = action.value ?: return action
        if (text.length != 1 || !text[0].isLetter() || !text[0].isLowerCase()) return action
        if (composingBuffer.isNotEmpty()) return action
        val previous = currentInputConnection?.getTextBeforeCursor(1, 0)?.toString()
        val startsSentence = previous.isNullOrEmpty() || previous.last() in " \t\n.!?。！？，,;；:："
        return if (startsSentence) action.copy(value = text.uppercase(Locale.ROOT)) else action
    }

    /**
     * The action is masked out of imeOptions. NONE or UNSPECIFIED, or IME_FLAG_NO_ENTER_ACTION (as
     * a multi-line field has), sends a raw Enter key pair; any other action, such as search or
     * send, is performed by the editor.
     */
    private fun performEnterAction() {
        val connection = currentInputConnection ?: return
        val options = currentInputEditorInfo?.imeOptions ?: 0
        val editorAction = options and EditorInfo.IME_MASK_ACTION
        if (editorAction == EditorInfo.IME_ACTION_NONE || editorAction == EditorInfo.IME_ACTION_UNSPECIFIED ||
            options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) {
            connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        } else {
            connection.performEditorAction(editorAction)
        }
    }

    /**
     * The sidebar is empty when disabled. In password fields, aiSuggest buttons are filtered out
     * before each spec becomes a side-styled key.
     */
    private fun configureSidebar() {
        if (!::keyboardView.isInitialized) return
        keyboardView.sideBarActions = (
            if (settings.showLeftSidebar) {
                KeyboardPreferences.parseSideButtons(settings.sideButtonsJson)
                    .filter { spec -> !(passwordField && spec.actionType == "aiSuggest") }
                    .map { spec ->
                        KeyboardKey(
                            label = spec.label,
                            tap = KeyAction(spec.actionType, spec.actionValue),
                            style = "side"
                        )
                    }
            } else emptyList()
        )
    }

    /**
     * A composition is carried over only between two pinyin layouts. Leaving a pinyin layout
     * commits the top candidate. A composition on a non-pinyin layout is discarded. The toolbar is
     * refreshed so its page label follows.
     */
    private fun loadLayout(layoutId: String) {
        if (composingBuffer.isNotEmpty() && (!isPinyinLayout(currentLayoutId) || !isPinyinLayout(layoutId))) {
            if (isPinyinLayout(currentLayoutId)) {
                commitCandidate(pinyinEngine.firstCandidate(composingBuffer.toString()))
            } else {
                clearComposition()
            }
        }
        currentLayoutId = layoutId
        configureSidebar()
        currentLayout = filterLayout(parser.loadById(layoutId))
        if (::keyboardView.isInitialized) {
            keyboardView.render(currentLayout!!)
        }
        refreshToolbar()
    }

    private fun isPinyinLayout(layoutId: String): Boolean {
        return layoutId == "pinyin_9" || layoutId == "pinyin_cn" || layoutId == "iflytek9"
    }

    /**
     * filterKey maps keys one to one, so the row filters drop only rows and sections that were
     * already empty.
     */
    private fun filterLayout(layout: KeyboardLayout): KeyboardLayout {
        // Hidden settings / IME-picker keys become blank placeholders that keep their width.
        fun filterKey(key: KeyboardKey): KeyboardKey {
            if (!settings.showSettingsKey && key.tap.type == "openSettings") {
                return KeyboardKey(label = "", tap = KeyAction("placeholder"), width = key.width, style = key.style)
            }
            if (!settings.showImePickerKey && key.tap.type == "showInputMethodPicker") {
                return KeyboardKey(label = "", tap = KeyAction("placeholder"), width = key.width, style = key.style)
            }
            return key
        }

        val rows = layout.rows.map { row -> row.map(::filterKey) }.filter { it.isNotEmpty() }
        val sections = layout.sections.map { section ->
            section.copy(rows = section.rows.map { row -> row.map(::filterKey) }.filter { it.isNotEmpty() })
        }.filter { it.rows.isNotEmpty() }
        return layout.copy(rows = rows, sections = sections)
    }

    /**
     * Input is lowercased and cut to the remaining capacity. With 31 characters buffered, "ab"
     * appends only "a"; a full buffer ignores input.
     */
    private fun handleEngineInput(text: String) {
        val lower = text.lowercase(Locale.ROOT)
        val allowed = lower.take(maxComposingLength - composingBuffer.length)
        if (allowed.isEmpty()) return
        composingBuffer.append(allowed.lowercase(Locale.ROOT))
        updateComposingText(currentInputConnection)
    }

    /**
     * A blank buffer clears and finishes the composing region. Candidates are then redrawn either
     * way.
     */
    private fun updateComposingText(ic: InputConnection?) {
        val raw = composingBuffer.toString()
        if (raw.isBlank()) {
            ic?.setComposingText("", 1)
            ic?.finishComposingText()
        } else {
            ic?.setComposingText(raw, 1)
        }
        renderCandidates()
    }

    /**
     * Renders one of three states: nothing for an empty composition, snippet matches in search
     * mode, or pinyin plus English candidates.
     */
    private fun renderCandidates() {
        if (!::candidateBar.isInitialized) return
        val bar = candidateBar
        refreshSelectionToolbar()
        val raw = composingBuffer.toString()
        if (raw.isBlank() && !snippetSearchMode) {
            bar.render(emptyList(), { })
            return
        }
        if (snippetSearchMode && raw.isNotBlank()) {
            // Up to 12 matches are shown as "label abbr". A tap is mapped back by equal strings,
            // so when two entries read the same, the first one wins.
            snippetSearchMatches = snippetEngine.search(raw, snippetConfig()).take(12)
            snippetSearchIndex = 0
            if (snippetSearchMatches.isEmpty()) {
                bar.render(listOf("无匹配片段"), { })
            } else {
                val options = snippetSearchMatches.map { "${it.label} ${it.abbr}" }
                bar.render(
                    options,
                    { selected ->
                        val item = snippetSearchMatches.firstOrNull { "${it.label} ${it.abbr}" == selected }
                        if (item != null) commitSnippetText(item)
                    }
                )
            }
            return
        }
        // On a T9 layout an all-digit composition is a key sequence; pure-digit candidates are dropped.
        val isT9 = currentLayout?.mode == "CHINESE_T9"
        // Only T9 digit input skips the English list and the composing display.
        val isDigitInput = isT9 && raw.all { it in '0'..'9' }
        var fuzzy = pinyinEngine.candidates(raw, 8)
        if (isDigitInput) fuzzy = fuzzy.filter { c -> !c.all { it in '0'..'9' } }
        val latin = if (isDigitInput) emptyList() else latinCandidates(raw)
        // English words come after pinyin candidates and are skipped when one equal ignoring case
        // is already there. For "git", latinCandidates gives "git" and "github".
        if (latin.isNotEmpty()) {
            val merged = LinkedHashSet<String>()
            merged.addAll(fuzzy)
            latin.forEach { if (merged.none { x -> x.equals(it, true) }) merged.add(it) }
            fuzzy = merged.toList()
        }
        lastLatinCandidates = latin
        // With no candidates for a digit sequence, the raw digits are offered instead.
        val list = if (fuzzy.isEmpty() && isDigitInput) listOf(raw) else fuzzy
        // English words are committed without learning or cloud pushes.
        bar.render(list, { if (it in lastLatinCandidates) commitLatinCandidate(it) else commitCandidate(it) },
            composing = if (settings.showComposingInBar && !isDigitInput) raw else "")
    }

    // English suggestions for a composed Latin word: the literal word plus word-completions
    // that start with or contain it. Only for pure a-z composition of 2 to 9 chars.
    private fun latinCandidates(raw: String): List<String> {
        if (raw.length < 2 || !raw.all { it in 'a'..'z' } || raw.length >= 10) return emptyList()
        val out = LinkedHashSet<String>()
        out.add(raw) // always keep "type the word as-is"
        // For "co": the prefix words longer than 2 letters, sorted stably by length, give code,
        // copy, codex. The infix pass finds code and copy again, so the result is co, code, copy,
        // codex.
        val prefix = LATIN_WORDS
            .filter { it.length > raw.length && it.startsWith(raw, ignoreCase = true) }
            .sortedBy { it.length }.take(3)
        prefix.forEach { out.add(it) }
        val infix = LATIN_WORDS
            .filter { it.length > raw.length && it.contains(raw, ignoreCase = true) }
            .sortedBy { it.length }.take(2)
        infix.forEach { out.add(it) }
        return out.toList()
    }

    /**
     * Does nothing until debugStatusView has been initialized.
     */
    private fun updateDebugStatus(text: String) {
        if (::debugStatusView.isInitialized) {
            debugStatusView.text = "FlexIME debug\n$text"
        }
    }

    /**
     * Pushes the learned lexicon, then fetches the remote one. The merge runs on the main looper
     * and prefers the fetched copy over the push response. Since lastLexiconSyncMs advances only
     * after a merge, failed syncs are not throttled. Any failure schedules one retry.
     */
    private fun syncLexicon(force: Boolean = false) {
        if (!settings.syncEnabled) return
        val now = System.currentTimeMillis()
        if (!force && now - lastLexiconSyncMs < 60_000L) return
        val client = FlexImeCloudClient(settings)
        val localSnapshot = pinyinEngine.exportLearnedLexicon()
        client.pushLexiconSnapshot(localSnapshot) { pushResult ->
            client.fetchLexicon { fetchResult ->
                Handler(Looper.getMainLooper()).post {
                    val remote = fetchResult.getOrNull() ?: pushResult.getOrNull()
                    if (remote != null) {
                        pinyinEngine.mergeCloudLexicon(remote)
                        lastLexiconSyncMs = System.currentTimeMillis()
                    }
                    if (pushResult.isFailure || fetchResult.isFailure) {
                        Log.w(LOG_TAG, "lexicon sync failed; retry scheduled", pushResult.exceptionOrNull() ?: fetchResult.exceptionOrNull())
                        scheduleLexiconRetry()
                    } else {
                        lexiconRetryScheduled = false
                    }
                }
            }
        }
    }

    /**
     * The flag is read and set on the main looper, so at most one retry is pending. It fires a
     * forced sync after 15 seconds, and a sync that fails again schedules the next retry, while
     * this is still the running service.
     */
    private fun scheduleLexiconRetry() {
        retryHandler.post {
            if (lexiconRetryScheduled || instance !== this) return@post
            lexiconRetryScheduled = true
            retryHandler.postDelayed({
                lexiconRetryScheduled = false
                syncLexicon(force = true)
            }, 15_000L)
        }
    }

    /**
     * Learns the mapping from composition to value only when a composition existed and the field
     * is not a password. With sync on, it also pushes history and the lexicon entry. The
     * composition is always cleared, so an empty value simply discards it.
     */
    private fun commitCandidate(value: String) {
        val raw = composingBuffer.toString()
        if (value.isNotEmpty()) currentInputConnection?.commitText(value, 1)
        if (value.isNotEmpty() && !passwordField) {
            if (raw.isNotBlank()) pinyinEngine.learn(raw, value)
            if (settings.syncEnabled) {
                val client = FlexImeCloudClient(settings)
                client.pushHistory(value, settings.modeId)
                if (raw.isNotBlank()) {
                    client.pushLexicon(raw, listOf(value)) { result ->
                        result.onSuccess { merged ->
                            Handler(Looper.getMainLooper()).post { pinyinEngine.mergeCloudLexicon(merged) }
                        }
                        result.onFailure { error ->
                            Log.w(LOG_TAG, "lexicon push failed", error)
                            scheduleLexiconRetry()
                        }
                    }
                }
            }
        }
        clearComposition()
    }

    /**
     * Commits without learning or any cloud push.
     */
    private fun commitLatinCandidate(value: String) {
        if (value.isNotEmpty()) currentInputConnection?.commitText(value, 1)
        clearComposition()
    }

    /**
     * Only the expanded text from resolveTemplate is used. Clearing afterwards removes the search
     * query from the composing region.
     */
    private fun commitSnippetText(item: SnippetItem) {
        val ic = currentInputConnection ?: return
        val (expanded, _) = snippetEngine.resolveTemplate(item.text)
        ic.commitText(expanded, 1)
        clearComposition()
    }

    /**
     * With a composition, the space key commits the top candidate. Otherwise it first tries a
     * snippet trigger with tab or space, depending on the trigger mode, and falls back to a tab
     * key pair or a space.
     */
    private fun commitCandidateOrSpace() {
        if (composingBuffer.isNotEmpty()) {
            commitCandidate(pinyinEngine.firstCandidate(composingBuffer.toString()))
        } else {
            val ic = currentInputConnection
            val key = if (snippetConfig().triggerMode == SnippetTriggerMode.TAB) "\t" else " "
            if (tryHandleSnippetTrigger(key, ic)) return
            if (key == "\t") {
                ic?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
                ic?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB))
            } else {
                ic?.commitText(" ", 1)
            }
        }
    }

    /**
     * Parsed afresh on each call, so edits saved through applySnippetConfig take effect on the
     * next keystroke.
     */
    private fun snippetConfig(): SnippetConfig = SnippetConfig.fromJsonString(settings.snippetConfigJson)

    /**
     * Searches up to 200 characters before the cursor and deletes the abbreviation's length there.
     * With abbr "addr", a 20-character expansion, keepDelimiter and offset 3, it deletes 4,
     * inserts the 20 characters plus the delimiter, and presses left 4 times, back over the
     * delimiter to the cursor marker. Without a marker (offset 0) the cursor stays at the end.
     */
    private fun tryHandleSnippetTrigger(delimiter: String, ic: InputConnection?): Boolean {
        if (ic == null || composingBuffer.isNotEmpty()) return false
        val config = snippetConfig()
        if (!snippetEngine.shouldEnable(config, currentInputEditorInfo)) return false
        val before = ic.getTextBeforeCursor(200, 0)
        val match = snippetEngine.findMatch(before, delimiter, config) ?: return false
        ic.deleteSurroundingText(match.item.abbr.length, 0)
        ic.commitText(match.resolvedText, 1)
        if (match.keepDelimiter) {
            ic.commitText(delimiter, 1)
        }
        val back = match.cursorOffsetFromEnd + if (match.keepDelimiter && match.cursorOffsetFromEnd > 0) delimiter.length else 0
        repeat(back) {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
        }
        // Undo needs only lengths and the abbreviation, not the expanded text itself.
        snippetUndoState = if (config.undoEnabled) {
            SnippetUndoState(
                abbr = match.item.abbr,
                expandedTextLength = match.resolvedText.length,
                delimiter = if (match.keepDelimiter) delimiter else "",
                cursorOffsetFromEnd = back
            )
        } else {
            null
        }
        return true
    }

    /**
     * The cursor sits cursorOffsetFromEnd characters back from the end of the expansion and kept
     * delimiter. What of them lies before the cursor must be there; it is deleted along with the
     * rest after the cursor, and the abbreviation is committed back. With a 20-character expansion
     * and a kept space, offset 0 deletes 21 characters before the cursor, and offset 4 deletes 17
     * before it and 4 after.
     */
    private fun maybeUndoSnippet(): Boolean {
        val undo = snippetUndoState ?: return false
        val ic = currentInputConnection ?: return false
        if (undo.expandedTextLength <= 0) return false
        val beforeLength = undo.expandedTextLength + undo.delimiter.length - undo.cursorOffsetFromEnd
        val before = ic.getTextBeforeCursor(beforeLength, 0)
        if (before == null || before.length < beforeLength) {
            return false
        }
        ic.deleteSurroundingText(beforeLength, undo.cursorOffsetFromEnd)
        ic.commitText(undo.abbr, 1)
        snippetUndoState = null
        return true
    }

    /**
     * Discards the composition without committing it, then redraws candidates, which also
     * re-derives the selection toolbar.
     */
    private fun clearComposition() {
        composingBuffer.setLength(0)
        currentInputConnection?.setComposingText("", 1)
        currentInputConnection?.finishComposingText()
        renderCandidates()
    }

    /**
     * An unknown mode has index -1, so it moves to the first mode; "game", the last, wraps to
     * "chinese_user".
     */
    private fun cycleMode() {
        val index = USER_MODES.indexOf(settings.modeId)
        val next = USER_MODES[(index + 1) % USER_MODES.size]
        applyUserMode(next)
    }

    /**
     * preferences.applyMode returns the updated settings. The theme is reloaded from them, the
     * default layout is loaded, and the root is rebuilt so the toolbar and slot use the new theme.
     */
    private fun applyUserMode(modeId: String) {
        settings = preferences.applyMode(settings, modeId)
        theme = KeyboardPreferences.applyToTheme(themeManager.loadById(settings.themeId), settings)
        // Before onCreateInputView the mode is only saved and its layout loaded; the views read
        // both when they are built.
        if (!::inputRoot.isInitialized) {
            loadLayout(settings.defaultLayoutId)
            return
        }
        candidateBar.applyTheme(theme)
        candidateBar.uiLanguage = settings.uiLanguage
        keyboardView.applyTheme(theme)
        loadLayout(settings.defaultLayoutId)
        rebuildInputRoot()
        renderCandidates()
    }

    /**
     * An id outside the list, such as "iflytek9", counts as index 0, so the next page is
     * "pinyin_cn"; "skin_store" wraps to "pinyin_9".
     */
    private fun cyclePage() {
        val pages = listOf("pinyin_9", "pinyin_cn", "symbols", "qwerty_en", "emoji", "code", "edit_panel", "menu_panel", "skin_store")
        val index = pages.indexOf(currentLayoutId).takeIf { it >= 0 } ?: 0
        loadLayout(pages[(index + 1) % pages.size])
    }

    private fun pageLabel(layoutId: String): String = when (layoutId) {
        "pinyin_9", "iflytek9" -> "9"
        "pinyin_cn" -> "全"
        "qwerty_en" -> "EN"
        "symbols" -> "符"
        "emoji" -> "☺"
        "code" -> "码"
        "edit_panel" -> "编"
        "menu_panel" -> "工"
        "skin_store" -> "皮"
        else -> layoutId
    }

    private fun modeLabel(modeId: String): String = when (modeId) {
        "chinese_user" -> ui("中文", "CN")
        "iflytek_classic" -> ui("紧凑", "T9")
        "foreign_user" -> "EN"
        "programmer" -> ui("代码", "Code")
        "game" -> ui("游戏", "Game")
        "normal" -> ui("普通", "Std")
        else -> modeId
    }

    /**
     * Starting an activity from a service context requires NEW_TASK, and CLEAR_TOP reuses an
     * existing settings screen. A failure is reported in the candidate bar.
     */
    private fun openSettings() {
        Log.i(LOG_TAG, "openSettings click")
        try {
            val intent = Intent(this, SettingsActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        } catch (error: Throwable) {
            Log.w(LOG_TAG, "openSettings failed", error)
            candidateBar.render(listOf("设置页启动失败，请稍后重试"), { })
        }
    }

    private fun showInputMethodPicker() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showInputMethodPicker()
    }

    /**
     * Uses the composition, or up to 40 characters before the cursor when the composition is
     * blank. Results are posted to the main looper before the candidate bar is touched, and capped
     * at 6.
     */
    private fun aiSuggest() {
        if (!settings.aiEnabled || passwordField) return
        val raw = composingBuffer.toString().ifBlank {
            currentInputConnection?.getTextBeforeCursor(40, 0)?.toString().orEmpty()
        }
        if (raw.isBlank()) return
        FlexImeCloudClient(settings).aiCandidates(raw, settings.modeId) { result ->
            Handler(Looper.getMainLooper()).post {
                val items = result.getOrDefault(emptyList()).take(6)
                candidateBar.render(items.ifEmpty { listOf("AI无结果") }, { if (items.isNotEmpty()) commitCandidate(it) })
            }
        }
    }

    private fun cloudClipboard() {
        if (!settings.syncEnabled) {
            candidateBar.render(listOf("同步未开"), { })
            return
        }
        candidateBar.render(listOf("剪贴板…"), { })
        FlexImeCloudClient(settings).fetchClipboard { result ->
            Handler(Looper.getMainLooper()).post {
                val text = result.getOrNull().orEmpty()
                // Lines are trimmed and blank ones dropped: "a\n\n b \n" becomes "a" and "b", at
                // most 5 shown.
                val rows = text.split('\n').map { it.trim() }.filter { it.isNotBlank() }
                val items = rows.ifEmpty { if (text.isBlank()) emptyList() else listOf(text.take(80)) }.take(5)
                candidateBar.render(items.ifEmpty { listOf("剪贴板空") }, { if (items.isNotEmpty()) commitCandidate(it) })
            }
        }
    }

    private fun cloudHistory() {
        if (!settings.syncEnabled) {
            candidateBar.render(listOf("同步未开"), { })
            return
        }
        candidateBar.render(listOf("历史…"), { })
        FlexImeCloudClient(settings).fetchHistory { result ->
            Handler(Looper.getMainLooper()).post {
                // A failed fetch counts as empty; at most 6 non-blank entries are shown.
                val items = result.getOrDefault(emptyList()).filter { it.isNotBlank() }.take(6)
                candidateBar.render(items.ifEmpty { listOf("历史为空") }, { if (items.isNotEmpty()) commitCandidate(it) })
            }
        }
    }

    /**
     * The source is the trimmed text of up to 200 characters before the cursor, or else the first
     * clipboard item. The abbreviation keeps the first 12 characters with whitespace runs as "_"
     * and lowercased: "Hello World, friend" gives "hello_world,". The snippet is saved locally
     * before the push, and the confirmation appears when the push calls back.
     */
    private fun quickAddSnippet() {
        if (passwordField) return
        if (!settings.syncEnabled) {
            candidateBar.render(listOf("同步未开，无法添加"), { })
            return
        }
        val before = currentInputConnection?.getTextBeforeCursor(200, 0)?.toString()?.trim().orEmpty()
        val clipboard = (clipboardCenter.context.getSystemService(Context.CLIPBOARD_SERVICE)
            as? ClipboardManager)?.primaryClip
        val text = before.ifBlank {
            if (clipboard != null && clipboard.itemCount > 0) {
                clipboard.getItemAt(0).coerceToText(clipboardCenter.context)?.toString().orEmpty()
            } else {
                ""
            }
        }
        if (text.isBlank()) {
            candidateBar.render(listOf("无内容可添加"), { })
            return
        }
        val config = snippetConfig()
        val item = SnippetItem(
            id = "snippet_${System.currentTimeMillis()}",
            abbr = text.take(12).replace(Regex("\\s+"), "_").lowercase(Locale.ROOT),
            text = text,
            label = "快捷添加",
            group = config.activeGroup ?: "常用",
            pinned = false
        )
        val updated = config.copy(snippets = config.snippets + item)
        applySnippetConfig(updated)
        FlexImeCloudClient(settings).pushSnippets(updated.toJsonString()) {
            Handler(Looper.getMainLooper()).post {
                candidateBar.render(listOf("已添加: ${item.abbr}"), { })
            }
        }
    }

    /**
     * Stores the whole config as JSON in settings and saves it.
     */
    fun applySnippetConfig(next: SnippetConfig) {
        settings = settings.copy(snippetConfigJson = next.toJsonString())
        preferences.save(settings)
    }

    /**
     * Resets matches on every toggle. Entering shows a prompt; leaving redraws normal candidates
     * for the current composition.
     */
    private fun toggleSnippetSearch() {
        snippetSearchMode = !snippetSearchMode
        snippetSearchMatches = emptyList()
        snippetSearchIndex = 0
        if (snippetSearchMode) {
            candidateBar.render(listOf("搜索片段: 输入关键词"), { })
        } else {
            renderCandidates()
        }
    }

    /**
     * Stores the config as JSON and saves it, like applySnippetConfig.
     */
    private fun updateSnippetConfig(next: SnippetConfig) {
        settings = settings.copy(snippetConfigJson = next.toJsonString())
        preferences.save(settings)
    }

    /**
     * Empty text is ignored. Without a connection, the text is queued in the shared queue until
     * the next onStartInput. Otherwise any composition is discarded before committing.
     */
    fun adbCommitText(text: String) {
        if (text.isEmpty()) return
        val ic = currentInputConnection
        if (ic == null) {
            synchronized(pendingAdbQueue) { pendingAdbQueue.addLast(text) }
            return
        }
        clearComposition()
        ic.commitText(text, 1)
    }

    /**
     * Dropped, not queued, when there is no connection.
     */
    fun adbSendKeyCode(code: Int) {
        val ic = currentInputConnection ?: return
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Selecting all and committing an empty string replaces the field's whole content.
     */
    fun adbClearText() {
        val ic = currentInputConnection ?: return
        clearComposition()
        ic.performContextMenuAction(android.R.id.selectAll)
        ic.commitText("", 1)
    }

    /**
     * Returns an empty string in password fields and without a connection. A non-empty selection
     * wins over the extracted text.
     */
    fun adbGetText(): String {
        if (passwordField) return ""
        val ic = currentInputConnection ?: return ""
        ic.getSelectedText(0)?.toString()?.takeIf { it.isNotEmpty() }?.let { return it }
        val extracted = ic.getExtractedText(ExtractedTextRequest(), 0)
        return extracted?.text?.toString().orEmpty()
    }

    /**
     * Overwrites a file in app-private storage on each call; failures are only logged.
     */
    fun adbStoreTextForCli(text: String) {
        runCatching {
            openFileOutput("adb_last_text.txt", Context.MODE_PRIVATE).bufferedWriter()
                .use { it.write(text) }
        }.onFailure { Log.w(LOG_TAG, "ADB text export failed", it) }
    }

    /**
     * Posted to the main looper so the layout change runs after the current message.
     */
    fun adbSetLayout(layoutId: String) {
        Handler(Looper.getMainLooper()).post { loadLayout(layoutId) }
    }

    /**
     * Ignores ids not in USER_MODES.
     */
    fun adbSetMode(modeId: String) {
        if (modeId !in USER_MODES) return
        Handler(Looper.getMainLooper()).post { applyUserMode(modeId) }
    }

    /**
     * Example: "layout=pinyin_9;mode=chinese_user;theme=<id>;ui=en".
     */
    fun adbState(): String {
        return "layout=$currentLayoutId;mode=${settings.modeId};theme=${settings.themeId};ui=${settings.uiLanguage}"
    }

    /**
     * The quick empty check runs without the lock. The queue is then copied and cleared under the
     * lock and committed in arrival order.
     */
    private fun flushPendingAdbInputs() {
        if (pendingAdbQueue.isEmpty()) return
        val ic = currentInputConnection ?: return
        val items = synchronized(pendingAdbQueue) {
            val copy = pendingAdbQueue.toList()
            pendingAdbQueue.clear()
            copy
        }
        for (item in items) {
            ic.commitText(item, 1)
        }
    }

    /**
     * Any parse error, including a malformed string, yields the fallback.
     */
    private fun parseColor(value: String, fallback: Int): Int {
        return try {
            Color.parseColor(value)
        } catch (_: Throwable) {
            fallback
        }
    }

    /**
     * Truncates: 40dp at density 2.75 gives 110px.
     */
    private fun dp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Changes are ignored until the clipboard panel exists. Only non-blank text from the first
     * clip item is forwarded.
     */
    private fun registerClipboardMonitor() {
        if (clipboardListener != null) return
        val listener = ClipboardManager.OnPrimaryClipChangedListener {
            if (!::clipboardCenter.isInitialized) return@OnPrimaryClipChangedListener
            val manager = clipboardManager ?: return@OnPrimaryClipChangedListener
            val clip = manager.primaryClip ?: return@OnPrimaryClipChangedListener
            if (clip.itemCount <= 0) return@OnPrimaryClipChangedListener
            val text = clip.getItemAt(0).coerceToText(this)?.toString().orEmpty()
            if (text.isNotBlank()) {
                clipboardCenter.onSystemClipChanged(text)
            }
        }
        clipboardListener = listener
        clipboardManager?.addPrimaryClipChangedListener(listener)
    }

    private fun unregisterClipboardMonitor() {
        val listener = clipboardListener ?: return
        clipboardManager?.removePrimaryClipChangedListener(listener)
        clipboardListener = null
    }

    /**
     * instance is volatile so callers on other threads see the latest value. USER_MODES fixes the
     * cycleMode order. pendingAdbQueue is shared by all instances and guarded by synchronizing on
     * itself.
     */
    companion object {
        private const val LOG_TAG = "FlexIME"
        @Volatile
        var instance: FlexImeService? = null

        val USER_MODES = listOf("chinese_user", "iflytek_classic", "foreign_user", "normal", "programmer", "game")

        val pendingAdbQueue = ArrayDeque<String>()

        // Common English words offered as completions while composing Latin text.
        // Kept lowercase; matching is case-insensitive.
        private val LATIN_WORDS = listOf(
            "android", "androidx", "api", "app", "application", "adb", "apk", "bash",
            "build", "bug", "client", "code", "codex", "command", "commit", "config",
            "connection", "console", "copy", "cursor", "debug", "delete", "design",
            "device", "dictionary", "docker", "download", "english", "error", "feed",
            "feedback", "file", "flexime", "flutter", "git", "github", "gradle",
            "haptic", "hermes", "input", "install", "internet", "java", "javascript",
            "json", "keyboard", "kotlin", "layout", "linux", "local", "memory",
            "merge", "network", "notification", "open", "paste", "patch", "plugin",
            "python", "query", "release", "remote", "render", "repository", "restart",
            "script", "search", "select", "server", "service", "session", "settings", "shell",
            "snippet", "sound", "stepfun", "sync", "system", "template", "terminal",
            "test", "theme", "token", "toolbar", "update", "upload", "user", "version",
            "voice", "web", "window"
        )
    }
}
