/*
 * Serializable description of one keyboard whose keys come as plain rows, titled sections, or
 * both; both lists default to empty.
 */
package com.yourname.flexime.layout

import kotlinx.serialization.Serializable

@Serializable
data class KeyboardLayout(
    val id: String,
    val name: String,
    val mode: String,
    val rows: List<List<KeyboardKey>> = emptyList(),
    val sections: List<KeyboardSection> = emptyList(),
    val baseWidth: Int = 0,
)
