/*
 * When a snippet abbreviation expands: after a delimiter, at once as it is typed, or on tab. The
 * wire value is what SnippetConfig stores; an unknown or blank one gives DELIMITER, the default.
 */
package com.yourname.flexime.snippets

enum class SnippetTriggerMode(val wireValue: String) {
    DELIMITER("delimiter"),
    INSTANT("instant"),
    TAB("tab");

    companion object {
        fun fromWire(value: String): SnippetTriggerMode =
            entries.firstOrNull { it.wireValue == value.trim().lowercase() } ?: DELIMITER
    }
}
