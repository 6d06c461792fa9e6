/*
 * Expands typed abbreviations into stored snippet text. findMatch picks one of three trigger
 * modes, reduces the text before the cursor to a candidate abbreviation, and resolve looks it up
 * among the config's visible snippets. The snippet body then goes through resolveTemplate, which
 * fills in date, time and clipboard placeholders and turns the first cursor marker into an offset
 * from the end. shouldEnable gates all of this per input field, and canUndo checks that the text
 * before the cursor still ends with the recorded delimiter.
 */
package com.yourname.flexime.snippets

import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.EditorInfo

import com.yourname.flexime.ime.InputFieldClassifier

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SnippetEngine(private val context: Context) {
    /**
     * Includes full-width CJK punctuation, so expansion also triggers after Chinese-style
     * punctuation.
     */
    private val delimiters = setOf(' ', '\n', '.', ',', '!', '?', ';', ':', ')', ']', '}', '，', '。', '！', '？', '；', '：')

    fun isDelimiter(text: String): Boolean {
        // Only a single-character string can count, so multi-character commits such as pasted text
        // never trigger.
        return text.length == 1 && delimiters.contains(text[0])
    }

    fun isTab(text: String): Boolean {
        return text == "\t"
    }

    fun shouldEnable(config: SnippetConfig, editorInfo: EditorInfo?): Boolean {
        if (!config.enabled) {
            return false
        }

        // A null editorInfo gives input type 0 and an empty package name, so only the enabled flag
        // and a blank-free blacklist decide.
        val inputType = editorInfo?.inputType ?: 0
        if (config.disableInPasswordFields && InputFieldClassifier.isPassword(inputType)) {
            return false
        }

        if (config.disableInTerminalApps) {
            val packageName = editorInfo?.packageName.orEmpty()
            // The comma-separated list is trimmed and blank entries are dropped, so "a, b,,"
            // yields {a, b}.
            val blacklist = config.appBlacklistCsv
                .split(',')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
            if (packageName in blacklist) {
                return false
            }
        }

        return true
    }

    fun findMatch(beforeCursor: CharSequence?, triggerText: String, config: SnippetConfig): SnippetMatch? {
        val text = beforeCursor?.toString().orEmpty()
        if (text.isBlank()) {
            return null
        }

        // Each mode uses the text before the cursor differently: DELIMITER and TAB need the
        // matching trigger character, while INSTANT ignores triggerText.
        return when (config.triggerMode) {
            SnippetTriggerMode.DELIMITER -> findDelimiterMatch(text, triggerText, config)
            SnippetTriggerMode.INSTANT -> findInstantMatch(text, config)
            SnippetTriggerMode.TAB -> findTabMatch(text, triggerText, config)
        }
    }

    fun search(query: String, config: SnippetConfig): List<SnippetItem> {
        val normalized = query.trim()
        val source = config.visibleSnippets()
        if (normalized.isBlank()) {
            return source
        }

        // Because contains also uses ignoreCase, the query matches any substring of label,
        // abbreviation or body regardless of case.
        val lowered = normalized.lowercase(Locale.ROOT)
        return source.filter { item ->
            item.label.contains(lowered, ignoreCase = true) ||
                item.abbr.contains(lowered, ignoreCase = true) ||
                item.text.contains(lowered, ignoreCase = true)
        }
    }

    // Returns the expanded text and the cursor offset counted back from its end.
    fun resolveTemplate(template: String): Pair<String, Int> {
        var resolved = template
        // The capture stops at the first '}', and a blank pattern such as "{{date: }}" falls back
        // to yyyy-MM-dd.
        resolved = DATE_REGEX.replace(resolved) { match ->
            val pattern = match.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "yyyy-MM-dd"
            formatDate(pattern)
        }
        resolved = resolved.replace("{{time:HH:mm}}", SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))
        resolved = resolved.replace("{{time}}", SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()))
        resolved = resolved.replace("{{clipboard}}", readClipboard())
        resolved = resolved.replace("{{clipboard-pinned}}", readPinnedClipboard())

        // The index is taken before the markers are removed. For "Hi $|!", markerIndex is 3 and
        // normalized is "Hi !" (length 4), so the offset is 1.
        val markerIndex = resolved.indexOf(CURSOR_MARKER)
        val normalized = if (markerIndex >= 0) {
            resolved.replace(CURSOR_MARKER, "")
        } else {
            resolved
        }
        val cursorOffset = if (markerIndex >= 0) {
            normalized.length - markerIndex
        } else {
            0
        }
        return normalized to cursorOffset
    }

    fun canUndo(beforeCursor: CharSequence?, undoState: SnippetUndoState?): Boolean {
        if (undoState == null) {
            return false
        }

        val current = beforeCursor?.toString().orEmpty()
        // The field must hold at least the expanded text plus the delimiter. Only the delimiter
        // suffix is compared, not the expanded text itself.
        val expectedLength = undoState.expandedTextLength + undoState.delimiter.length
        if (current.length < expectedLength) {
            return false
        }
        return current.endsWith(undoState.delimiter)
    }

    private fun findDelimiterMatch(text: String, triggerText: String, config: SnippetConfig): SnippetMatch? {
        if (!isDelimiter(triggerText)) {
            return null
        }

        var beforeDelimiter = text
        // Keeps only the text after the last delimiter: "ok brb" becomes "brb". With no delimiter,
        // the whole text is the candidate.
        for (index in beforeDelimiter.lastIndex downTo 0) {
            if (delimiters.contains(beforeDelimiter[index])) {
                // An abbreviation may itself start with a delimiter, as ";em" does.
                resolve(config, beforeDelimiter.substring(index), keepDelimiter = true)?.let { return it }
                beforeDelimiter = beforeDelimiter.substring(index + 1)
                break
            }
        }
        return resolve(config, beforeDelimiter, keepDelimiter = true)
    }

    private fun findInstantMatch(text: String, config: SnippetConfig): SnippetMatch? {
        // Longest abbreviations are tried first, so with "sig" and "xsig" defined, text ending in
        // "xsig" picks "xsig". Matching is case-sensitive.
        val snippet = config.visibleSnippets()
            .sortedByDescending { it.abbr.length }
            .firstOrNull { text.endsWith(it.abbr) }
            ?: return null
        return resolve(config, snippet.abbr, keepDelimiter = false)
    }

    private fun findTabMatch(text: String, triggerText: String, config: SnippetConfig): SnippetMatch? {
        if (!isTab(triggerText)) {
            return null
        }

        var candidate = text
        // Splits on any whitespace rather than the delimiter set, so "a.brb" stays whole while
        // "see brb" gives "brb".
        for (index in candidate.lastIndex downTo 0) {
            if (candidate[index].isWhitespace()) {
                candidate = candidate.substring(index + 1)
                break
            }
        }
        return resolve(config, candidate, keepDelimiter = false)
    }

    private fun resolve(config: SnippetConfig, abbr: String, keepDelimiter: Boolean): SnippetMatch? {
        if (abbr.isBlank()) {
            return null
        }

        // An exact, case-sensitive match is required. With duplicate abbreviations, the first
        // visible one wins.
        val item = config.visibleSnippets().firstOrNull { it.abbr == abbr } ?: return null
        val (resolvedText, cursorOffsetFromEnd) = resolveTemplate(item.text)
        return SnippetMatch(
            item = item,
            resolvedText = resolvedText,
            cursorOffsetFromEnd = cursorOffsetFromEnd,
            keepDelimiter = keepDelimiter,
        )
    }

    private fun readClipboard(): String {
        // Each missing piece (no service, no clip, no items) gives an empty string, so the
        // placeholder simply disappears.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        val clip = clipboard.primaryClip ?: return ""
        if (clip.itemCount <= 0) {
            return ""
        }
        return clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
    }

    private fun readPinnedClipboard(): String {
        // Rereads the stored snippet config on every call and uses the body of the first pinned
        // snippet.
        val prefs = context.getSharedPreferences("flexime_keyboard_settings", Context.MODE_PRIVATE)
        val config = SnippetConfig.fromJsonString(prefs.getString("snippetConfigJson", ""))
        return config.pinnedSnippets().firstOrNull()?.text.orEmpty()
    }

    private fun formatDate(pattern: String): String {
        return try {
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
        } catch (_: Throwable) {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        }
    }

    companion object {
        private const val CURSOR_MARKER = "$|"
        private val DATE_REGEX = Regex("""\{\{date:([^\}]+)\}\}""")
    }
}
