/*
 * A snippet found for the text before the cursor, with its template already resolved and the
 * cursor offset counted back from the end of that text.
 */
package com.yourname.flexime.snippets

data class SnippetMatch(
    val item: SnippetItem,
    val resolvedText: String,
    val cursorOffsetFromEnd: Int,
    val keepDelimiter: Boolean,
)
