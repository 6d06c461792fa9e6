package com.yourname.flexime.theme

import kotlinx.serialization.Serializable

/**
 * 键盘主题数据类 - 存储主题的所有配置信息
 * 可序列化
 */
@Serializable
data class KeyboardTheme(
    // 主题标识
    val id: String,                    // 主题唯一标识
    val name: String,                  // 主题显示名称

    // 键盘整体颜色
    val backgroundColor: String = "#101014",      // 键盘背景色
    val keyBackgroundColor: String = "#1E1E2E",   // 按键背景色
    val keyPressedColor: String = "#2F5F8F",      // 按键按下时颜色
    val keyTextColor: String = "#FFFFFF",         // 按键文字颜色
    val accentColor: String = "#00E5FF",          // 强调色

    // 候选栏颜色
    val candidateBackgroundColor: String = "#15151A", // 候选栏背景色
    val candidateTextColor: String = "#FFFFFF",        // 候选文字颜色

    // 形状与间距
    val borderRadiusDp: Int = 10,      // 圆角大小（dp）
    val keyGapDp: Int = 2,             // 按键间距（dp）
    val keyHeightDp: Int = 54,         // 按键高度（dp）

    // 字体
    val fontSizeSp: Int = 16,          // 按键文字大小（sp）

    // 反馈
    val haptic: Boolean = true,        // 震动反馈
    val sound: Boolean = false,        // 声音反馈
    val candidateHeightDp: Int = 42,
    val candidateFontSizeSp: Int = 18,
    val alwaysShowCandidateBar: Boolean = false,
    val composingTextColor: String? = null,
    val composingInvalidColor: String? = null,
    val candidateSelectedColor: String? = null,
    val functionKeyColor: String? = null,
    val dividerColor: String? = null,
    val keyPressedAlpha: Float = 0.12f
)
