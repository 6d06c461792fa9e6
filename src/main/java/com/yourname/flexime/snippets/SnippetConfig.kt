/*
 * Holds the snippet-expansion settings and the snippet list, and converts them to and from a JSON
 * string. Callers read filtered views through activeSnippets, visibleSnippets and pinnedSnippets,
 * and never through the raw list. toJsonString writes every field. fromJsonString reads them back
 * and falls back to the defaults for a missing value, a malformed value or an empty list. Because
 * of these fallbacks, a round trip is not always exact.
 */
package com.yourname.flexime.snippets

import org.json.JSONArray
import org.json.JSONObject

data class SnippetConfig(
    val enabled: Boolean = true,
    val triggerMode: SnippetTriggerMode = SnippetTriggerMode.DELIMITER,
    val undoEnabled: Boolean = true,
    val disableInPasswordFields: Boolean = true,
    val disableInTerminalApps: Boolean = true,
    val appBlacklistCsv: String = DEFAULT_APP_BLACKLIST.joinToString(","),
    val snippets: List<SnippetItem> = defaultSnippets(),
    val groups: List<String> = DEFAULT_GROUPS,
    val activeGroup: String? = null
) {
    /**
     * A snippet counts only when it is enabled and has a non-blank abbreviation and text. The
     * visible and pinned views both start from this list.
     */
    fun activeSnippets(): List<SnippetItem> {
        return snippets.filter { it.enabled && it.abbr.isNotBlank() && it.text.isNotBlank() }
    }

    fun visibleSnippets(): List<SnippetItem> {
        val active = activeSnippets()
        val group = activeGroup
        // A null or blank activeGroup shows every active snippet, so selecting the blank group
        // filters nothing.
        return if (group.isNullOrBlank()) active else active.filter { it.group == group }
    }

    fun pinnedSnippets(): List<SnippetItem> {
        return activeSnippets().filter { it.pinned }
    }

    fun toJsonString(): String {
        return JSONObject().apply {
            put("enabled", enabled)
            put("triggerMode", triggerMode.wireValue)
            put("undoEnabled", undoEnabled)
            put("disableInPasswordFields", disableInPasswordFields)
            put("disableInTerminalApps", disableInTerminalApps)
            put("appBlacklistCsv", appBlacklistCsv)
            put("groups", JSONArray().apply {
                groups.forEach { put(it) }
            })
            // A null activeGroup removes the key, and fromJsonString then reads it back as a blank
            // string, which becomes null again.
            put("activeGroup", activeGroup)
            put("snippets", JSONArray().apply {
                snippets.forEach { put(it.toJson()) }
            })
        }.toString()
    }

    companion object {
        /**
         * The leading blank entry does not survive a reload. Saving these five groups writes all
         * five, but fromJsonString drops blank names and keeps four.
         */
        private val DEFAULT_GROUPS = listOf("", "常用", "工作", "个人", "开发")
        private val DEFAULT_APP_BLACKLIST = listOf(
            "com.termux",
            "com.aide.ui",
            "io.github.rosemoe.sora.editor",
            "org.connectbot",
            "jackpal.androidterm"
        )

        fun defaultSnippets(): List<SnippetItem> = listOf(
            SnippetItem(id = "email", abbr = ";em", text = "name@example.com", label = "邮箱", group = "常用", pinned = true),
            SnippetItem(id = "address", abbr = ";addr", text = "上海市浦东新区世纪大道100号", label = "地址", group = "个人"),
            SnippetItem(id = "signature", abbr = ";sig", text = "此致\n敬礼\nAlex\n$|", label = "签名", group = "常用"),
            SnippetItem(id = "date", abbr = ";d", text = "今天是 {{date:yyyy-MM-dd}}", label = "日期", group = "常用"),
            SnippetItem(id = "datetime", abbr = ";dt", text = "{{date:yyyy-MM-dd HH:mm}}", label = "日期时间", group = "常用"),
            SnippetItem(id = "clipboard", abbr = ";clip", text = "{{clipboard}}", label = "剪贴板", group = "常用"),
            SnippetItem(id = "md_code", abbr = ";mdcode", text = "```\n$|\n```", label = "代码块", group = "开发"),
            SnippetItem(id = "html_tag", abbr = ";html", text = "<div>\n$|\n</div>", label = "HTML", group = "开发")
        )

        // Blank or malformed input yields the default configuration.
        fun fromJsonString(raw: String?): SnippetConfig {
            if (raw.isNullOrBlank()) return SnippetConfig()
            return runCatching {
                val root = JSONObject(raw)
                // A missing snippets array is treated as empty, which later selects the default
                // snippets.
                val array = root.optJSONArray("snippets") ?: JSONArray()
                val items = mutableListOf<SnippetItem>()
                for (index in 0 until array.length()) {
                    // Array entries that are not objects are skipped, and so are objects that
                    // SnippetItem.fromJson rejects by returning null.
                    val item = array.optJSONObject(index) ?: continue
                    SnippetItem.fromJson(item)?.let { items.add(it) }
                }
                val groups = runCatching {
                    val groupArray = root.optJSONArray("groups") ?: JSONArray()
                    (0 until groupArray.length()).mapNotNull { groupArray.optString(it).takeIf(String::isNotBlank) }
                }.getOrDefault(DEFAULT_GROUPS)
                SnippetConfig(
                    enabled = root.optBoolean("enabled", true),
                    triggerMode = SnippetTriggerMode.fromWire(root.optString("triggerMode")),
                    undoEnabled = root.optBoolean("undoEnabled", true),
                    disableInPasswordFields = root.optBoolean("disableInPasswordFields", true),
                    disableInTerminalApps = root.optBoolean("disableInTerminalApps", true),
                    appBlacklistCsv = root.optString("appBlacklistCsv", DEFAULT_APP_BLACKLIST.joinToString(",")),
                    snippets = if (items.isEmpty()) defaultSnippets() else items,
                    groups = groups.ifEmpty { DEFAULT_GROUPS },
                    activeGroup = root.optString("activeGroup").takeIf { it.isNotBlank() }
                )
            }.getOrDefault(SnippetConfig())
        }
    }
}
