/*
 * Turns one side button into a JSON object string and reads one back, filling defaults for missing
 * fields.
 */
package com.yourname.flexime.settings

import org.json.JSONObject

data class SideButtonSpec(
    val label: String,
    val actionType: String,
    val actionValue: String? = null,
) {
    fun toJson(): String = JSONObject().apply {
        put("label", label)
        put("actionType", actionType)
        // A null actionValue is left out, and fromJson then reads it back as null.
        if (actionValue != null) put("actionValue", actionValue)
    }.toString()

    companion object {
        fun fromJson(json: JSONObject): SideButtonSpec {
            // A missing or blank label becomes 工具, and longer labels keep only their first four
            // characters. A missing actionType becomes toggleClipboard.
            return SideButtonSpec(
                // Labels are capped at four characters.
                label = json.optString("label", "工具").take(4).ifBlank { "工具" },
                actionType = json.optString("actionType", "toggleClipboard"),
                actionValue = json.optString("actionValue").takeIf { it.isNotBlank() },
            )
        }
    }
}
