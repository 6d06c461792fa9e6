/*
 * Holds one snippet and converts it to and from a JSONObject. toJson writes every field. fromJson
 * rejects entries with a blank abbreviation or body and fills in defaults for anything absent.
 */
package com.yourname.flexime.snippets

import org.json.JSONObject

data class SnippetItem(
    val id: String,
    val abbr: String,
    val text: String,
    val label: String = "",
    val enabled: Boolean = true,
    val group: String = "",
    val pinned: Boolean = false,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("abbr", abbr)
            put("text", text)
            put("label", label)
            put("enabled", enabled)
            put("group", group)
            put("pinned", pinned)
        }
    }

    companion object {
        fun fromJson(obj: JSONObject): SnippetItem? {
            val abbr = obj.optString("abbr").trim()
            val text = obj.optString("text")
            // The abbreviation is checked after trimming, but the body is kept untrimmed so its
            // leading and trailing whitespace survives expansion.
            if (abbr.isBlank() || text.isBlank()) {
                return null
            }

            return SnippetItem(
                id = obj.optString("id").ifBlank { abbr },
                abbr = abbr,
                text = text,
                label = obj.optString("label"),
                enabled = obj.optBoolean("enabled", true),
                group = obj.optString("group").trim(),
                pinned = obj.optBoolean("pinned", false),
            )
        }
    }
}
