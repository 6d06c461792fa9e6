/*
 * Reads keyboard layout JSON from the app's assets and decodes it into a KeyboardLayout. loadById
 * first maps a layout id to its asset file name, then calls loadFromAssets.
 */
package com.yourname.flexime.layout

import android.content.Context
import kotlinx.serialization.json.Json

class LayoutParser(private val context: Context) {
    private val json = Json {
        // Unknown keys are skipped and lenient syntax is accepted, so extra or loosely written
        // fields in an asset don't fail decoding.
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun loadFromAssets(fileName: String): KeyboardLayout {
        // use closes the reader even if reading throws. A missing asset makes open throw an
        // IOException.
        val text = context.assets.open("layouts/$fileName").bufferedReader().use { it.readText() }
        return json.decodeFromString<KeyboardLayout>(text)
    }

    fun loadById(layoutId: String): KeyboardLayout {
        // Any id not listed, including an empty one, falls back to qwerty_en.json.
        val name = when (layoutId) {
            "iflytek9" -> "iflytek9.json"
            "pinyin_cn" -> "pinyin_cn.json"
            "pinyin_9" -> "pinyin_9.json"
            "symbols" -> "symbols.json"
            "code" -> "code.json"
            "emoji" -> "emoji.json"
            "edit_panel" -> "edit_panel.json"
            "menu_panel" -> "menu_panel.json"
            "skin_store" -> "skin_store.json"
            else -> "qwerty_en.json"
        }
        return loadFromAssets(name)
    }
}
