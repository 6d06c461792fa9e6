/*
 * Captures an editor's package, field id, field name and input type at creation, so matches()
 * accepts a later EditorInfo only when all four are equal; result and switchToIflytek hold mutable
 * per-request state.
 */
package com.yourname.flexime.diagnostics

import android.view.inputmethod.EditorInfo

/** A voice input request bound to the editor field that started it. */
internal class VoiceInputRequest(
    val id: Int,
    editor: EditorInfo
) {
    private val packageName = editor.packageName
    private val fieldId = editor.fieldId
    private val fieldName = editor.fieldName
    private val inputType = editor.inputType
    var result: String? = null
    var switchToIflytek = false

    fun matches(editor: EditorInfo): Boolean =
        packageName == editor.packageName &&
            fieldId == editor.fieldId &&
            fieldName == editor.fieldName &&
            inputType == editor.inputType
}
