/*
 * Keeps a clipboard history panel for the keyboard: up to 50 trimmed text clips, newest first,
 * saved in SharedPreferences and shown as a searchable list. Tapping a clip pastes it into the
 * host's current InputConnection. Clips come in through onSystemClipChanged, or from one read of
 * the primary clip at construction. Every addClip re-renders the list only while the panel is
 * visible, and then rewrites the stored payload. The search box and the multi-select, delete and
 * close buttons all change the shared history, selected and multiSelect state. renderList then
 * rebuilds every row from scratch.
 */
package com.yourname.flexime.keyboard

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.yourname.flexime.theme.KeyboardTheme
import java.lang.ref.WeakReference

/**
 * The service is used only if it implements Host; otherwise serviceRef holds null and pasting
 * commits nothing.
 */
class ClipboardCenterView(
    context: Context,
    service: Any?
) : LinearLayout(context) {
    interface Host {
        fun getCurrentInputConnection(): InputConnection?
    }

    /**
     * A weak reference, so the panel does not keep the service reachable; once it is cleared,
     * pasteText only hides the panel.
     */
    private val serviceRef = WeakReference(service as? Host)
    private val theme = KeyboardTheme("default_dark","Default Dark")
    private val history = mutableListOf<ClipboardItem>()
    private var clipboardListenerRegistered = false
    /**
     * Holds indices into history, not into the filtered list shown while a search is active.
     */
    private val selected = mutableSetOf<Int>()
    private var multiSelect = false
    private var searchQuery: String = ""
    /**
     * The cap is enforced in addClip by trimming the tail, and again in persistHistory through
     * take.
     */
    private val maxItems = 50
    private val prefs: SharedPreferences = context.getSharedPreferences("flexime_clipboard", Context.MODE_PRIVATE)

    private val searchInput = EditText(context).apply {
        hint = "搜索剪贴板..."
        textSize = 14f
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }
    private val multiSelectBtn = Button(context).apply {
        text = "多选"
        textSize = 12f
    }
    private val deleteBtn = Button(context).apply {
        text = "删除选中"
        textSize = 12f
        visibility = View.GONE
    }
    private val closeBtn = TextView(context).apply {
        text = "✕"
        textSize = 16f
        visibility = View.GONE
        setPadding(dp(10), dp(6), dp(10), dp(6))
    }
    private val listContainer = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    private val scrollView = ScrollView(context).apply {
        addView(listContainer)
        isVerticalScrollBarEnabled = false
    }

    /**
     * The panel starts hidden; toggle shows it.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(parseColor(theme.candidateBackgroundColor, android.graphics.Color.rgb(21, 21, 26)))
        visibility = View.GONE
        val topBar = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(6), dp(8), dp(6))
            addView(searchInput, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(multiSelectBtn, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(6), 0, dp(6), 0)
            })
            addView(deleteBtn, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(6), 0, dp(6), 0)
            })
            addView(closeBtn, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        addView(topBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The list area has a fixed height of 180dp and scrolls inside it.
        addView(scrollView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)))
        // History is loaded before the primary clip is read, so that a clip equal to the newest
        // saved entry is dropped by the duplicate check in addClip.
        loadPersistedHistory()
        startClipboardWatch()
        // Every edit re-filters the list at once; the query is trimmed later in renderList.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString().orEmpty()
                renderList()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // Switching modes clears any selection both ways, so indices never carry over between
        // sessions.
        multiSelectBtn.setOnClickListener {
            multiSelect = !multiSelect
            selected.clear()
            multiSelectBtn.text = if (multiSelect) "取消多选" else "多选"
            deleteBtn.visibility = if (multiSelect) View.VISIBLE else View.GONE
            closeBtn.visibility = if (multiSelect) View.VISIBLE else View.GONE
            renderList()
        }
        // Does nothing while selected is empty, and then stays in multi-select mode.
        deleteBtn.setOnClickListener {
            if (selected.isNotEmpty()) {
                // Remove from the highest index down so earlier indices stay valid
                selected.sortedDescending().forEach { idx ->
                    if (idx in 0 until history.size) history.removeAt(idx)
                }
                selected.clear()
                multiSelect = false
                multiSelectBtn.text = "多选"
                deleteBtn.visibility = View.GONE
                closeBtn.visibility = View.GONE
                // The shortened history is saved before re-rendering, so storage matches what is
                // shown.
                persistHistory()
                renderList()
            }
        }
        // This button is visible only in multi-select mode; it hides the panel without
        // re-rendering, since toggle renders again before showing.
        closeBtn.setOnClickListener {
            visibility = View.GONE
            multiSelect = false
            selected.clear()
            multiSelectBtn.text = "多选"
            deleteBtn.visibility = View.GONE
            closeBtn.visibility = View.GONE
        }
    }

    /**
     * Entry point for new clipboard text; all filtering and the cap are applied by addClip.
     */
    fun onSystemClipChanged(text: String) = addClip(text)

    /**
     * When hiding, the multi-select state is reset; when showing, the list is rebuilt first so
     * that it reflects clips added while hidden.
     */
    fun toggle() {
        if (visibility == View.VISIBLE) {
            multiSelect = false
            selected.clear()
            multiSelectBtn.text = "多选"
            deleteBtn.visibility = View.GONE
            closeBtn.visibility = View.GONE
        } else {
            renderList()
        }
        // Visibility has not changed above, so this flips it.
        visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun startClipboardWatch() {
        // The flag makes the primary-clip read happen once per instance.
        if (clipboardListenerRegistered) return
        clipboardListenerRegistered = true
        // Any failure from the clipboard service is swallowed, and the panel simply starts without
        // the current clip.
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            val clip = cm.primaryClip ?: return
            if (clip.itemCount > 0) {
                val text = clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
                if (text.isNotBlank() && text.length <= 2000) addClip(text)
            }
        } catch (_: Throwable) {
        }
    }

    private fun addClip(text: String) {
        // Trimming comes first, so the length limit and the duplicate check apply to the stored
        // form.
        val clean = text.trim()
        if (clean.isBlank() || clean.length > 2000) return
        // Only a repeat of the newest entry is skipped; an older identical clip is still added
        // again at the top.
        if (history.firstOrNull()?.text == clean) return
        history.add(0, ClipboardItem(clean, System.currentTimeMillis()))
        // The selection holds indices, so it moves down one with its clips.
        val moved = selected.map { it + 1 }
        selected.clear()
        selected.addAll(moved)
        // With 50 items, one insert makes 51, and subList(50, 51).clear() drops the oldest.
        if (history.size > maxItems) history.subList(maxItems, history.size).clear()
        if (visibility == View.VISIBLE) renderList()
        persistHistory()
    }

    private fun renderList() {
        listContainer.removeAllViews()
        val q = searchQuery.trim()
        // A blank query matches everything; otherwise matching is a case-insensitive substring
        // test.
        val filtered = history.filter { q.isBlank() || it.text.contains(q, ignoreCase = true) }
        if (filtered.isEmpty()) {
            listContainer.addView(TextView(context).apply {
                text = if (history.isEmpty()) "暂无剪贴板记录" else "无匹配结果"
                textSize = 14f
                setTextColor(parseColor(theme.candidateTextColor, android.graphics.Color.WHITE))
                setPadding(dp(12), dp(18), dp(12), dp(18))
            })
        } else {
            filtered.forEach { item ->
                val originalIndex = history.indexOf(item)
                listContainer.addView(LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(dp(6), dp(8), dp(6), dp(8))
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    isClickable = true
                    setOnClickListener {
                        if (multiSelect) {
                            // In multi-select mode a row tap toggles its index and re-renders to
                            // refresh the checkbox.
                            if (originalIndex in selected) selected.remove(originalIndex) else selected.add(originalIndex)
                            renderList()
                        } else pasteText(item.text)
                    }
                    if (multiSelect) {
                        addView(CheckBox(context).apply {
                            isChecked = originalIndex in selected
                            // isChecked has already flipped when this runs, so the set follows it
                            // without a re-render.
                            setOnClickListener {
                                if (isChecked) selected.add(originalIndex) else selected.remove(originalIndex)
                            }
                        }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            setMargins(0, 0, dp(10), 0)
                        })
                    }
                    addView(TextView(context).apply {
                        // For example, a 300-character clip shows its first 120 characters plus
                        // "...", then maxLines clips it further to two lines.
                        text = item.text.take(120) + if (item.text.length > 120) "..." else ""
                        textSize = 15f
                        setTextColor(parseColor(theme.candidateTextColor, android.graphics.Color.WHITE))
                        maxLines = 2
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        setPadding(0, 0, 0, 0)
                    }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(TextView(context).apply {
                        // Shows only hours and minutes of the stored epoch milliseconds, with no
                        // date.
                        text = android.text.format.DateFormat.format("HH:mm", item.timestamp)
                        textSize = 12f
                        setTextColor(parseColor(theme.candidateTextColor, android.graphics.Color.WHITE))
                        alpha = 0.6f
                        setPadding(dp(8), 0, 0, 0)
                    }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    private fun pasteText(text: String) {
        // newCursorPosition 1 places the cursor after the inserted text.
        serviceRef.get()?.getCurrentInputConnection()?.commitText(text, 1)
        visibility = View.GONE
        multiSelect = false
        selected.clear()
        multiSelectBtn.text = "多选"
        deleteBtn.visibility = View.GONE
        closeBtn.visibility = View.GONE
    }

    /**
     * Errors are swallowed, so a failed write leaves memory and storage out of step until the next
     * successful save; apply writes asynchronously.
     */
    private fun persistHistory() {
        try {
            // Each entry is stored as: timestamp, U+0001, text, U+0002
            val payload = history.take(maxItems)
                .joinToString("") { "${it.timestamp}\u0001${it.text}\u0002" }
            prefs.edit().putString("history_v1", payload).apply()
        } catch (_: Throwable) {
        }
    }

    private fun loadPersistedHistory() {
        try {
            val raw = prefs.getString("history_v1", null) ?: return
            raw.split('\u0002').forEach { entry ->
                if (entry.isBlank()) return@forEach
                val sep = entry.indexOf('\u0001')
                // This skips entries with no separator or an empty timestamp part.
                if (sep <= 0) return@forEach
                // A non-numeric timestamp falls back to the load time rather than dropping the
                // clip.
                val ts = entry.substring(0, sep).toLongOrNull() ?: System.currentTimeMillis()
                val text = entry.substring(sep + 1)
                if (text.isNotBlank()) history.add(ClipboardItem(text, ts))
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Any color string Color.parseColor rejects yields the fallback instead of throwing.
     */
    private fun parseColor(value: String, fallback: Int): Int = runCatching {
        android.graphics.Color.parseColor(value)
    }.getOrDefault(fallback)

    /**
     * Truncates toward zero: 8dp at density 2.75 gives 22 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Equality covers both text and timestamp, which is what indexOf in renderList relies on.
     */
    data class ClipboardItem(val text: String, val timestamp: Long)
}
