/*
 * Reads keyboard themes from the app's assets the way LayoutParser reads layouts: themes/<id>.json
 * decoded into a KeyboardTheme. An unknown id falls back to iflytek_light, the settings' default.
 */
package com.yourname.flexime.theme

import android.content.Context
import kotlinx.serialization.json.Json

class ThemeManager(private val context: Context) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun loadById(id: String): KeyboardTheme {
        val name = if (id in THEME_IDS) id else "iflytek_light"
        val text = context.assets.open("themes/$name.json").bufferedReader().use { it.readText() }
        return json.decodeFromString<KeyboardTheme>(text)
    }

    companion object {
        val THEME_IDS = listOf("iflytek_light", "gboard_light", "iflytek_replica", "neon_code", "default_dark")
    }
}
