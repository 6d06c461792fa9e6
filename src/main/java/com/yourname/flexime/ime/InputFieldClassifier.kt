/*
 * Sorts an editor's input type into normal or password by masking out its class and variation
 * bits, then matching the variation against the password variants allowed for that class.
 */
package com.yourname.flexime.ime

import android.view.inputmethod.EditorInfo

object InputFieldClassifier {
    enum class Kind { NORMAL, PASSWORD }

    fun classify(inputType: Int): Kind {
        val classMask = inputType and EditorInfo.TYPE_MASK_CLASS
        val variationMask = inputType and EditorInfo.TYPE_MASK_VARIATION
        val password = when (classMask) {
            EditorInfo.TYPE_CLASS_TEXT -> variationMask in setOf(
                EditorInfo.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            )
            // Number fields have one password variation, so equality suffices; any class other
            // than text or number is never treated as password.
            EditorInfo.TYPE_CLASS_NUMBER -> variationMask == EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
        return if (password) Kind.PASSWORD else Kind.NORMAL
    }

    fun isPassword(inputType: Int): Boolean = classify(inputType) == Kind.PASSWORD
}
