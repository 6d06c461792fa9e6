/*
 * Holds the keyboard's user settings as one immutable value whose constructor defaults describe a
 * fresh install. Structured options such as side buttons, row and column weights, row weight
 * history and snippet config are kept as JSON text, so readers must parse them and writers must
 * serialize them back. As a data class it gives copy, so a change is made by copying with new
 * field values rather than by mutation.
 */
package com.yourname.flexime.settings

/**
 * The default column weights 0.13, 0.74 and 0.13 sum to 1.0, and the default row weights give four
 * equal rows.
 */
data class FlexImeSettings(
    val modeId: String = "chinese_user",
    val themeId: String = "iflytek_light",
    val defaultLayoutId: String = "pinyin_9",
    val keyHeightDp: Int = 48,
    val keyGapDp: Int = 2,
    val borderRadiusDp: Int = 9,
    val fontSizeSp: Int = 16,
    val candidateHeightDp: Int = 44,
    val candidateFontSizeSp: Int = 18,
    val bottomSafeInsetDp: Int = 0,
    val alwaysShowCandidateBar: Boolean = true,
    val showToolbar: Boolean = true,
    val showImePickerKey: Boolean = false,
    val showSettingsKey: Boolean = true,
    val showLeftSidebar: Boolean = true,
    val sideButtonsJson: String = DEFAULT_SIDE_BUTTONS_JSON,
    val rowWeightsJson: String = DEFAULT_ROW_WEIGHTS_JSON,
    val rowWeightHistoryJson: String = "[]",
    val keyboardEditMode: Boolean = false,
    val columnWeightsJson: String = DEFAULT_COLUMN_WEIGHTS_JSON,
    val toolbarExpanded: Boolean = true,
    val haptic: Boolean = true,
    val sound: Boolean = false,
    val syncEnabled: Boolean = true,
    val aiEnabled: Boolean = true,
    val syncBaseUrl: String = DEFAULT_SYNC_BASE_URL,
    val stepModel: String = "step-3.7-flash",

    // 原料框配置：JSON 串
    val snippetConfigJson: String = "",

    // 语音输入引擎：builtin / iflytek
    val voiceInputMode: String = VOICE_MODE_IFLYTEK,

    // 在顶部候选栏显示当前输入拼音
    val showComposingInBar: Boolean = true,

    // 英文输入时自动首字母大写
    val autoCapitalize: Boolean = false,

    // UI 语言，默认 "zh"
    val uiLanguage: String = "zh",
) {
    companion object {
        /**
         * Serves as the default for syncBaseUrl.
         */
        const val DEFAULT_SYNC_BASE_URL = "http://203.0.113.10:19978"
        const val LEGACY_SYNC_BASE_URL = "http://203.0.113.20:19978"
        /**
         * Possible values of voiceInputMode; the field is a plain String, so nothing here rejects
         * other values.
         */
        const val VOICE_MODE_BUILTIN = "builtin"
        const val VOICE_MODE_IFLYTEK = "iflytek"
    }
}
