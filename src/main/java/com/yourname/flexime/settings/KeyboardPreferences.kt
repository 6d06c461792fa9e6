/*
 * Default JSON strings for the keyboard's row weights, column weights and side button list.
 */
package com.yourname.flexime.settings

internal const val DEFAULT_ROW_WEIGHTS_JSON = "[1,1,1,1]"
/**
 * Three columns whose weights sum to 1.0 (0.13 + 0.74 + 0.13).
 */
const val DEFAULT_COLUMN_WEIGHTS_JSON = "[0.13,0.74,0.13]"
/**
 * Each entry carries the fields that SideButtonSpec.fromJson reads.
 */
internal const val DEFAULT_SIDE_BUTTONS_JSON = "[{\"label\":\"剪贴\",\"actionType\":\"toggleClipboard\"},{\"label\":\"光标\",\"actionType\":\"showCursorActions\"},{\"label\":\"表情\",\"actionType\":\"switchLayout\",\"actionValue\":\"emoji\"},{\"label\":\"设置\",\"actionType\":\"openSettings\"}]"
