/*
 * Serializable key action in which type picks handle's branch and value parameterizes it.
 */
package com.yourname.flexime.layout

import kotlinx.serialization.Serializable

@Serializable
data class KeyAction(
    val type: String,
    val value: String? = null,
    val iconFont: String? = null,
    val iconCode: String? = null
)
