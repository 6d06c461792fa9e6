/*
 * What a delete right after an expansion needs to put the abbreviation back: the abbreviation, the
 * length of the inserted text, the delimiter kept after it and the cursor offset from its end.
 */
package com.yourname.flexime.snippets

data class SnippetUndoState(
    val abbr: String,
    val expandedTextLength: Int,
    val delimiter: String,
    val cursorOffsetFromEnd: Int,
)
