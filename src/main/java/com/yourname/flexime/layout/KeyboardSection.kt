/*
 * Serializable titled group of key rows, where compact defaults to false when absent from the
 * input.
 */
package com.yourname.flexime.layout

import kotlinx.serialization.Serializable

@Serializable
data class KeyboardSection(
    val title: String,
    val rows: List<List<KeyboardKey>>,
    val compact: Boolean = false,
)
