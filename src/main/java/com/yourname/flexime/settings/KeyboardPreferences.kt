/*
 * Default JSON strings for the keyboard's row weights, column weights and side button list.
 *
 * Stores the keyboard settings in a private SharedPreferences file and converts them to and from a
 * FlexImeSettings object. read builds the object from stored values, using a default for each
 * missing key, and performs a one-time key-gap clamp that it writes back. save writes every field
 * in one batched edit; reset and applyMode build a new object and pass it through save. The
 * companion object holds the mode presets and the parse and serialize helpers for the JSON strings
 * the settings carry, each falling back to defaults on malformed input.
 */
package com.yourname.flexime.settings

import android.content.Context
import android.content.SharedPreferences

import com.yourname.flexime.snippets.SnippetConfig
import com.yourname.flexime.theme.KeyboardTheme

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.min

internal const val DEFAULT_ROW_WEIGHTS_JSON = "[1,1,1,1]"
/**
 * Three columns whose weights sum to 1.0 (0.13 + 0.74 + 0.13).
 */
const val DEFAULT_COLUMN_WEIGHTS_JSON = "[0.13,0.74,0.13]"
/**
 * Each entry carries the fields that SideButtonSpec.fromJson reads.
 */
internal const val DEFAULT_SIDE_BUTTONS_JSON = "[{\"label\":\"剪贴\",\"actionType\":\"toggleClipboard\"},{\"label\":\"光标\",\"actionType\":\"showCursorActions\"},{\"label\":\"表情\",\"actionType\":\"switchLayout\",\"actionValue\":\"emoji\"},{\"label\":\"设置\",\"actionType\":\"openSettings\"}]"

/**
 * Holds no cached settings, so every read reflects what is currently stored, including writes made
 * by save through the same preferences.
 */
class KeyboardPreferences(private val context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app; every instance opening PREFS_NAME shares the same
     * underlying preferences.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Builds a full FlexImeSettings from stored values, and on first use also rewrites the
     * stored key gap, so reading can change stored state.
     */
    fun read(): FlexImeSettings {
        val compactGapApplied = prefs.getBoolean(KEY_COMPACT_GAP_APPLIED, false)
        val legacyGap = prefs.getInt(KEY_GAP, 2)
        // Before the migration flag is set, a stored gap is capped at 2 (stored 4 reads as 2,
        // stored 1 stays 1); once the flag is set, any stored gap is returned as is, so later
        // larger values survive.
        val keyGapDp = if (compactGapApplied) legacyGap else min(legacyGap, 2)
        // The clamp is written back with the flag in one edit, so it runs only once; apply()
        // updates the in-memory values at once and writes to disk in the background.
        if (!compactGapApplied) {
            prefs.edit()
                .putInt(KEY_GAP, keyGapDp)
                .putBoolean(KEY_COMPACT_GAP_APPLIED, true)
                .apply()
        }
        // Each string read falls back to its default both when the key is missing and when
        // getString yields null, so no field is ever null.
        return FlexImeSettings(
            modeId = prefs.getString(KEY_MODE, MODE_NORMAL) ?: MODE_NORMAL,
            themeId = prefs.getString(KEY_THEME, "iflytek_light") ?: "iflytek_light",
            defaultLayoutId = prefs.getString(KEY_DEFAULT_LAYOUT, "pinyin_9") ?: "pinyin_9",
            keyHeightDp = prefs.getInt(KEY_HEIGHT, 48),
            keyGapDp = keyGapDp,
            borderRadiusDp = prefs.getInt(KEY_RADIUS, 9),
            fontSizeSp = prefs.getInt(KEY_FONT, 16),
            candidateHeightDp = prefs.getInt(KEY_CANDIDATE_HEIGHT, 44),
            candidateFontSizeSp = prefs.getInt(KEY_CANDIDATE_FONT, 18),
            bottomSafeInsetDp = prefs.getInt(KEY_BOTTOM_SAFE, 0),
            alwaysShowCandidateBar = prefs.getBoolean(KEY_ALWAYS_CANDIDATE, true),
            showToolbar = prefs.getBoolean(KEY_TOOLBAR, true),
            showImePickerKey = prefs.getBoolean(KEY_IME_PICKER, false),
            showSettingsKey = prefs.getBoolean(KEY_SETTINGS_KEY, true),
            showLeftSidebar = prefs.getBoolean(KEY_LEFT_SIDEBAR, true),
            sideButtonsJson = prefs.getString(KEY_SIDE_BUTTONS, DEFAULT_SIDE_BUTTONS_JSON) ?: DEFAULT_SIDE_BUTTONS_JSON,
            rowWeightsJson = prefs.getString(KEY_ROW_WEIGHTS, DEFAULT_ROW_WEIGHTS_JSON) ?: DEFAULT_ROW_WEIGHTS_JSON,
            rowWeightHistoryJson = prefs.getString(KEY_ROW_WEIGHT_HISTORY, "[]") ?: "[]",
            keyboardEditMode = prefs.getBoolean(KEY_KEYBOARD_EDIT_MODE, false),
            columnWeightsJson = prefs.getString(KEY_COLUMN_WEIGHTS, DEFAULT_COLUMN_WEIGHTS_JSON) ?: DEFAULT_COLUMN_WEIGHTS_JSON,
            toolbarExpanded = prefs.getBoolean(KEY_TOOLBAR_EXPANDED, true),
            haptic = prefs.getBoolean(KEY_HAPTIC, true),
            sound = prefs.getBoolean(KEY_SOUND, false),
            syncEnabled = prefs.getBoolean(KEY_SYNC_ENABLED, true),
            aiEnabled = prefs.getBoolean(KEY_AI_ENABLED, true),
            // A stored value equal to the retired sync address falls back to the default one.
            syncBaseUrl = prefs.getString(KEY_SYNC_BASE_URL, FlexImeSettings.DEFAULT_SYNC_BASE_URL)
                ?.takeIf { it != FlexImeSettings.LEGACY_SYNC_BASE_URL } ?: FlexImeSettings.DEFAULT_SYNC_BASE_URL,
            stepModel = prefs.getString(KEY_STEP_MODEL, "step-3.7-flash") ?: "step-3.7-flash",
            snippetConfigJson = prefs.getString(
                KEY_SNIPPET_CONFIG,
                SnippetConfig().toJsonString()
            ) ?: SnippetConfig().toJsonString(),
            voiceInputMode = prefs.getString(KEY_VOICE_INPUT_MODE, FlexImeSettings.VOICE_MODE_IFLYTEK)
                .orEmpty().takeIf { it == FlexImeSettings.VOICE_MODE_IFLYTEK || it == FlexImeSettings.VOICE_MODE_BUILTIN }
                ?: FlexImeSettings.VOICE_MODE_IFLYTEK,
            showComposingInBar = prefs.getBoolean(KEY_SHOW_COMPOSING, true),
            autoCapitalize = prefs.getBoolean(KEY_AUTO_CAPITALIZE, false),
            uiLanguage = prefs.getString(KEY_UI_LANGUAGE, "zh") ?: "zh"
        )
    }

    /**
     * Writes every field of settings in one edit. KEY_COMPACT_GAP_APPLIED is not touched, so a
     * saved gap is still clamped by read if the flag was never set.
     */
    fun save(settings: FlexImeSettings) {
        // apply() commits asynchronously. A read immediately afterwards already sees the new
        // values, because SharedPreferences updates memory first.
        prefs.edit()
            .putString(KEY_MODE, settings.modeId)
            .putString(KEY_THEME, settings.themeId)
            .putString(KEY_DEFAULT_LAYOUT, settings.defaultLayoutId)
            .putInt(KEY_HEIGHT, settings.keyHeightDp)
            .putInt(KEY_GAP, settings.keyGapDp)
            .putInt(KEY_RADIUS, settings.borderRadiusDp)
            .putInt(KEY_FONT, settings.fontSizeSp)
            .putInt(KEY_CANDIDATE_HEIGHT, settings.candidateHeightDp)
            .putInt(KEY_CANDIDATE_FONT, settings.candidateFontSizeSp)
            .putInt(KEY_BOTTOM_SAFE, settings.bottomSafeInsetDp)
            .putBoolean(KEY_ALWAYS_CANDIDATE, settings.alwaysShowCandidateBar)
            .putBoolean(KEY_TOOLBAR, settings.showToolbar)
            .putBoolean(KEY_IME_PICKER, settings.showImePickerKey)
            .putBoolean(KEY_SETTINGS_KEY, settings.showSettingsKey)
            .putBoolean(KEY_LEFT_SIDEBAR, settings.showLeftSidebar)
            .putString(KEY_SIDE_BUTTONS, settings.sideButtonsJson)
            .putString(KEY_ROW_WEIGHTS, settings.rowWeightsJson)
            .putString(KEY_ROW_WEIGHT_HISTORY, settings.rowWeightHistoryJson)
            .putBoolean(KEY_KEYBOARD_EDIT_MODE, settings.keyboardEditMode)
            .putString(KEY_COLUMN_WEIGHTS, settings.columnWeightsJson)
            .putBoolean(KEY_TOOLBAR_EXPANDED, settings.toolbarExpanded)
            .putBoolean(KEY_HAPTIC, settings.haptic)
            .putBoolean(KEY_SOUND, settings.sound)
            .putBoolean(KEY_SYNC_ENABLED, settings.syncEnabled)
            .putBoolean(KEY_AI_ENABLED, settings.aiEnabled)
            .putString(KEY_SYNC_BASE_URL, settings.syncBaseUrl)
            .putString(KEY_STEP_MODEL, settings.stepModel)
            .putString(KEY_SNIPPET_CONFIG, settings.snippetConfigJson)
            .putString(KEY_VOICE_INPUT_MODE, settings.voiceInputMode)
            .putBoolean(KEY_SHOW_COMPOSING, settings.showComposingInBar)
            .putBoolean(KEY_AUTO_CAPITALIZE, settings.autoCapitalize)
            .putString(KEY_UI_LANGUAGE, settings.uiLanguage)
            .apply()
    }

    /**
     * Saves the defaults of FlexImeSettings(), not the per-key defaults used in read, so the two
     * sets can differ.
     */
    fun reset() {
        save(FlexImeSettings())
    }

    /**
     * Switches to a mode by taking its preset and keeping the user's sizing, layout, sync, snippet
     * and voice choices from current, then saves and returns the result.
     */
    fun applyMode(current: FlexImeSettings, modeId: String): FlexImeSettings {
        val preset = preset(modeId)
        // Fields not listed here come from the preset rather than current, so changing mode
        // replaces the theme, default layout, bar and key visibility, haptic, sound, composing
        // display, auto-capitalize and UI language.
        return preset.copy(
            keyHeightDp = current.keyHeightDp,
            keyGapDp = current.keyGapDp,
            borderRadiusDp = current.borderRadiusDp,
            fontSizeSp = current.fontSizeSp,
            candidateHeightDp = current.candidateHeightDp,
            candidateFontSizeSp = current.candidateFontSizeSp,
            bottomSafeInsetDp = current.bottomSafeInsetDp,
            showLeftSidebar = current.showLeftSidebar,
            sideButtonsJson = current.sideButtonsJson,
            rowWeightsJson = current.rowWeightsJson,
            rowWeightHistoryJson = current.rowWeightHistoryJson,
            keyboardEditMode = current.keyboardEditMode,
            columnWeightsJson = current.columnWeightsJson,
            toolbarExpanded = current.toolbarExpanded,
            syncEnabled = current.syncEnabled,
            aiEnabled = current.aiEnabled,
            syncBaseUrl = current.syncBaseUrl,
            stepModel = current.stepModel,
            snippetConfigJson = current.snippetConfigJson,
            voiceInputMode = current.voiceInputMode
        ).also(::save)
    }

    companion object {
        /**
         * File name passed to getSharedPreferences; changing it would make every existing stored
         * setting unreachable.
         */
        const val PREFS_NAME = "flexime_keyboard_settings"
        /**
         * Mode ids recognised by preset; any other id falls through to the normal mode.
         */
        const val MODE_NORMAL = "normal"
        const val MODE_FOREIGN_USER = "foreign_user"
        const val MODE_CHINESE_USER = "chinese_user"
        const val MODE_PROGRAMMER = "programmer"
        const val MODE_GAME = "game"
        const val MODE_IFLYTEK_CLASSIC = "iflytek_classic"

        /**
         * Storage key names; renaming any of them makes read fall back to its default for that
         * field.
         */
        private const val KEY_MODE = "mode"
        private const val KEY_THEME = "theme"
        private const val KEY_DEFAULT_LAYOUT = "default_layout"
        private const val KEY_HEIGHT = "key_height"
        private const val KEY_GAP = "key_gap"
        /**
         * Flag marking that the one-time gap clamp in read has already run.
         */
        private const val KEY_COMPACT_GAP_APPLIED = "compact_gap_applied_v1"
        private const val KEY_RADIUS = "key_radius"
        private const val KEY_FONT = "font_size"
        private const val KEY_CANDIDATE_HEIGHT = "candidate_height"
        private const val KEY_CANDIDATE_FONT = "candidate_font"
        private const val KEY_BOTTOM_SAFE = "bottom_safe_inset"
        private const val KEY_ALWAYS_CANDIDATE = "always_candidate"
        private const val KEY_TOOLBAR = "toolbar"
        private const val KEY_IME_PICKER = "ime_picker"
        private const val KEY_SETTINGS_KEY = "settings_key"
        private const val KEY_LEFT_SIDEBAR = "left_sidebar"
        private const val KEY_SIDE_BUTTONS = "side_buttons_json"
        private const val KEY_ROW_WEIGHTS = "row_weights_json"
        private const val KEY_ROW_WEIGHT_HISTORY = "row_weight_history_json"
        private const val KEY_KEYBOARD_EDIT_MODE = "keyboard_edit_mode"
        private const val KEY_COLUMN_WEIGHTS = "column_weights_json"
        private const val KEY_TOOLBAR_EXPANDED = "toolbar_expanded"
        private const val KEY_HAPTIC = "haptic"
        private const val KEY_SOUND = "sound"
        private const val KEY_SYNC_ENABLED = "sync_enabled"
        private const val KEY_AI_ENABLED = "ai_enabled"
        private const val KEY_SYNC_BASE_URL = "syncBaseUrl"
        private const val KEY_STEP_MODEL = "stepModel"
        private const val KEY_SNIPPET_CONFIG = "snippetConfigJson"
        private const val KEY_VOICE_INPUT_MODE = "voice_input_mode"
        private const val KEY_SHOW_COMPOSING = "show_composing_in_bar"
        private const val KEY_AUTO_CAPITALIZE = "auto_capitalize"
        private const val KEY_UI_LANGUAGE = "ui_language"
        /**
         * Whitelist of action types for side buttons. Both parseSideButtons and sideButtonsJson
         * drop buttons whose actionType is not listed.
         */
        val SIDE_ACTION_TYPES = setOf(
            "toggleClipboard",
            "showCursorActions",
            "switchLayout",
            "openSettings",
            "aiSuggest",
            "cloudHistory",
            "quickAddSnippet",
            "toggleSnippetSearch",
            "showInputMethodPicker",
            "cycleMode",
            "cyclePage"
        )
        /**
         * Four equal row weights, matching the four rows parseRowWeights always produces.
         */
        const val DEFAULT_ROW_WEIGHTS_JSON = "[1,1,1,1]"
        /**
         * Three column weights that already sum to 1.0, so parseColumnWeights returns them
         * unchanged.
         */
        const val DEFAULT_COLUMN_WEIGHTS_JSON = "[0.13,0.74,0.13]"
        /**
         * Default side buttons, all with whitelisted action types, so parsing this string yields a
         * non-empty list.
         */
        const val DEFAULT_SIDE_BUTTONS_JSON = "[" +
            "{\"label\":\"剪贴\",\"actionType\":\"toggleClipboard\"}," +
            "{\"label\":\"光标\",\"actionType\":\"showCursorActions\"}," +
            "{\"label\":\"表情\",\"actionType\":\"switchLayout\",\"actionValue\":\"emoji\"}," +
            "{\"label\":\"设置\",\"actionType\":\"openSettings\"}]"

        /**
         * Decodes the side-button JSON into at most five specs, keeping only objects with a
         * whitelisted actionType.
         */
        fun parseSideButtons(json: String): List<SideButtonSpec> {
            // Malformed JSON or a failure in SideButtonSpec.fromJson makes the whole parse yield
            // an empty list instead of throwing.
            val parsed = runCatching {
                val array = JSONArray(json)
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { SideButtonSpec.fromJson(it) }
                }.filter { it.actionType in SIDE_ACTION_TYPES }.take(5)
            }.getOrDefault(emptyList())
            // An empty result, whether from bad input, no valid entries or "[]", is replaced by
            // the parsed defaults, so callers never receive an empty list.
            return parsed.ifEmpty { parseSideButtons(DEFAULT_SIDE_BUTTONS_JSON) }
        }

        /**
         * Serializes side buttons with the same whitelist and five-item cap as parseSideButtons,
         * so writing and reading back give the same list.
         */
        fun sideButtonsJson(buttons: List<SideButtonSpec>): String {
            val array = JSONArray()
            buttons.filter { it.actionType in SIDE_ACTION_TYPES }
                .take(5)
                .forEach { array.put(JSONObject(it.toJson())) }
            return array.toString()
        }

        /**
         * Always returns four row weights that sum to 1. Malformed JSON yields four quarters.
         */
        fun parseRowWeights(json: String): List<Float> {
            return runCatching {
                val array = JSONArray(json)
                // Missing entries count as 1.0, and no value is clamped: the keyboard view saves
                // shares that sum to 1, which its drag handle already keeps in bounds, while the
                // default is [1,1,1,1], so [3,0] becomes 3, 0, 1, 1.
                val values = (0 until 4).map { index -> array.optDouble(index, 1.0).toFloat() }
                // Dividing by the sum normalizes the weights: 3, 0, 1, 1 sum to 5 and become
                // 0.6, 0, 0.2, 0.2.
                val sum = values.sum().takeIf { it > 0f } ?: 1f
                values.map { it / sum }
            }.getOrDefault(listOf(0.25f, 0.25f, 0.25f, 0.25f))
        }

        /**
         * Writes up to four weights as given, without clamping or normalizing, so the stored JSON
         * may differ from what parseRowWeights returns for it.
         */
        fun rowWeightsJson(weights: List<Float>): String {
            val array = JSONArray()
            weights.take(4).forEach { array.put(it.toDouble()) }
            return array.toString()
        }

        /**
         * Like parseRowWeights, but for three columns and with a 0.05..6 clamp; [1,2] becomes
         * 1, 2, 1 and then 0.25, 0.5, 0.25.
         */
        fun parseColumnWeights(json: String): List<Float> {
            return runCatching {
                val array = JSONArray(json)
                // The wide clamp range lets the middle column be far larger than the side columns,
                // as in the default 0.13, 0.74, 0.13.
                val values = (0 until 3).map { index -> array.optDouble(index, 1.0).toFloat().coerceIn(0.05f, 6f) }
                val sum = values.sum().takeIf { it > 0f } ?: 1f
                values.map { it / sum }
            }.getOrDefault(listOf(0.13f, 0.74f, 0.13f))
        }

        /**
         * Writes up to three weights unchanged. recordRowWeightHistory compares its output as
         * text, so the same floats always give the same string.
         */
        fun columnWeightsJson(weights: List<Float>): String {
            val array = JSONArray()
            weights.take(3).forEach { array.put(it.toDouble()) }
            return array.toString()
        }

        /**
         * Reads at most ten history entries, skipping entries that are not objects. Malformed JSON
         * gives an empty history.
         */
        fun parseRowWeightHistory(json: String): List<RowWeightHistoryItem> {
            return runCatching {
                val array = JSONArray(json)
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    // Missing fields fall back to timestamp 0 and the default weight strings, so
                    // old entries without column data still load.
                    RowWeightHistoryItem(
                        timestamp = item.optLong("timestamp", 0L),
                        weightsJson = item.optString("weightsJson", DEFAULT_ROW_WEIGHTS_JSON),
                        columnWeightsJson = item.optString("columnWeightsJson", DEFAULT_COLUMN_WEIGHTS_JSON)
                    )
                }.take(10)
            }.getOrDefault(emptyList())
        }

        /**
         * Returns the history JSON with a new entry for these weights prepended, keeping at most
         * ten entries.
         */
        fun recordRowWeightHistory(
            currentJson: String,
            weights: List<Float>,
            columns: List<Float> = parseColumnWeights(DEFAULT_COLUMN_WEIGHTS_JSON)
        ): String {
            // Unparseable currentJson gives an empty history here, so the result is then a
            // one-entry array that discards the bad input.
            val history = parseRowWeightHistory(currentJson).toMutableList()
            val normalized = rowWeightsJson(weights)
            val normalizedColumns = columnWeightsJson(columns)
            // Only the newest entry is checked, so saving the same weights twice in a row adds
            // nothing, while returning to an older layout adds a new entry.
            if (history.firstOrNull()?.weightsJson == normalized &&
                history.firstOrNull()?.columnWeightsJson == normalizedColumns
            ) {
                // The input string is returned unchanged rather than re-serialized, so an
                // unmodified history keeps its exact text.
                return currentJson
            }
            // Index 0 keeps the history newest-first, which the duplicate check above and the
            // take(10) below both rely on.
            history.add(
                0,
                RowWeightHistoryItem(
                    timestamp = System.currentTimeMillis(),
                    weightsJson = normalized,
                    columnWeightsJson = normalizedColumns
                )
            )
            // Rebuilt from the parsed items, so any extra fields in the stored entries are
            // dropped.
            val array = JSONArray()
            // Truncating after the insert drops the oldest entry once there are eleven.
            history.take(10).forEach {
                array.put(JSONObject().apply {
                    put("timestamp", it.timestamp)
                    put("weightsJson", it.weightsJson)
                    put("columnWeightsJson", it.columnWeightsJson)
                })
            }
            return array.toString()
        }

        /**
         * Returns the full settings for a mode id. Sizing values are the same across presets; the
         * presets differ mainly in theme, layout and feedback options.
         */
        fun preset(modeId: String): FlexImeSettings {
            // Any id not matched below, including MODE_NORMAL, falls to else and gets
            // FlexImeSettings defaults with only modeId set.
            return when (modeId) {
                // The only preset that sets autoCapitalize to true and uiLanguage to "en", and it
                // hides the composing text in the bar.
                MODE_FOREIGN_USER -> FlexImeSettings(
                    modeId = MODE_FOREIGN_USER,
                    themeId = "gboard_light",
                    defaultLayoutId = "qwerty_en",
                    keyHeightDp = 48,
                    keyGapDp = 2,
                    borderRadiusDp = 9,
                    fontSizeSp = 16,
                    candidateHeightDp = 44,
                    candidateFontSizeSp = 18,
                    bottomSafeInsetDp = 0,
                    alwaysShowCandidateBar = true,
                    showToolbar = true,
                    showImePickerKey = false,
                    showSettingsKey = true,
                    haptic = true,
                    sound = false,
                    showComposingInBar = false,
                    autoCapitalize = true,
                    uiLanguage = "en"
                )

                MODE_IFLYTEK_CLASSIC -> FlexImeSettings(
                    modeId = MODE_IFLYTEK_CLASSIC,
                    themeId = "iflytek_replica",
                    defaultLayoutId = "iflytek9",
                    keyHeightDp = 48,
                    keyGapDp = 2,
                    borderRadiusDp = 9,
                    fontSizeSp = 16,
                    candidateHeightDp = 44,
                    candidateFontSizeSp = 18,
                    bottomSafeInsetDp = 0,
                    alwaysShowCandidateBar = true,
                    showToolbar = true,
                    showImePickerKey = false,
                    showSettingsKey = true,
                    haptic = true,
                    sound = false,
                    showComposingInBar = true,
                    autoCapitalize = false,
                    uiLanguage = "zh"
                )

                MODE_CHINESE_USER -> FlexImeSettings(
                    modeId = MODE_CHINESE_USER,
                    themeId = "iflytek_light",
                    defaultLayoutId = "pinyin_9",
                    keyHeightDp = 48,
                    keyGapDp = 2,
                    borderRadiusDp = 9,
                    fontSizeSp = 16,
                    candidateHeightDp = 44,
                    candidateFontSizeSp = 18,
                    bottomSafeInsetDp = 0,
                    alwaysShowCandidateBar = true,
                    showToolbar = true,
                    showImePickerKey = false,
                    showSettingsKey = true,
                    haptic = true,
                    sound = false,
                    showComposingInBar = true,
                    autoCapitalize = false,
                    uiLanguage = "zh"
                )
                // Fields not set here, including showComposingInBar, autoCapitalize and
                // uiLanguage, take their FlexImeSettings defaults.
                MODE_PROGRAMMER -> FlexImeSettings(
                    modeId = MODE_PROGRAMMER,
                    themeId = "neon_code",
                    defaultLayoutId = "code",
                    keyHeightDp = 48,
                    keyGapDp = 2,
                    borderRadiusDp = 9,
                    fontSizeSp = 16,
                    candidateHeightDp = 44,
                    candidateFontSizeSp = 16,
                    bottomSafeInsetDp = 0,
                    alwaysShowCandidateBar = true,
                    showToolbar = true,
                    showImePickerKey = false,
                    showSettingsKey = true,
                    haptic = true,
                    sound = false
                )
                // The only preset that turns haptic off. Like the programmer preset, it leaves
                // composing, capitalization and language at their defaults.
                MODE_GAME -> FlexImeSettings(
                    modeId = MODE_GAME,
                    themeId = "default_dark",
                    defaultLayoutId = "pinyin_9",
                    keyHeightDp = 48,
                    keyGapDp = 2,
                    borderRadiusDp = 9,
                    fontSizeSp = 16,
                    candidateHeightDp = 44,
                    candidateFontSizeSp = 18,
                    bottomSafeInsetDp = 0,
                    alwaysShowCandidateBar = true,
                    showToolbar = true,
                    showImePickerKey = false,
                    showSettingsKey = true,
                    haptic = false,
                    sound = false
                )
                else -> FlexImeSettings(modeId = MODE_NORMAL)
            }
        }

        /**
         * Overlays only sizing, candidate-bar and feedback fields onto a theme; colours and all
         * other theme fields stay as they are in base.
         */
        fun applyToTheme(base: KeyboardTheme, settings: FlexImeSettings): KeyboardTheme {
            return base.copy(
                keyHeightDp = settings.keyHeightDp,
                keyGapDp = settings.keyGapDp,
                borderRadiusDp = settings.borderRadiusDp,
                fontSizeSp = settings.fontSizeSp,
                candidateHeightDp = settings.candidateHeightDp,
                candidateFontSizeSp = settings.candidateFontSizeSp,
                alwaysShowCandidateBar = settings.alwaysShowCandidateBar,
                haptic = settings.haptic,
                sound = settings.sound
            )
        }
    }
}
