/*
 * Serializable key of a layout row: the label, the tap action and optional long-press and swipe
 * actions, its weight in the row, a style name, an optional icon glyph, and for absolute layouts
 * its rect (x, y, w, h) in the layout's baseWidth space. Optional fields default, so layout JSON
 * can leave them out.
 */
package com.yourname.flexime.layout

import kotlinx.serialization.Serializable

@Serializable
data class KeyboardKey(
    val label: String,
    val tap: KeyAction,
    val longPress: KeyAction? = null,
    val swipeUp: KeyAction? = null,
    val swipeDown: KeyAction? = null,
    val swipeLeft: KeyAction? = null,
    val swipeRight: KeyAction? = null,
    val width: Float = 1f,
    val style: String = "normal",
    val iconFont: String? = null,
    val iconCode: String? = null,
    val rect: List<Int>? = null,
)
