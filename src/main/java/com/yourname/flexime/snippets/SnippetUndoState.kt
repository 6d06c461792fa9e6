/*
 * What a delete right after an expansion needs to put the abbreviation back: the abbreviation, the
 * length of the inserted text, the delimiter kept after it and how far the cursor sits back from
 * the end of both.
 */
package com.yourname.flexime.snippets

data class SnippetUndoState(
    val abbr: String,
    val expandedTextLength: Int,
    val delimiter: String,
    val cursorOffsetFromEnd: Int,
)
