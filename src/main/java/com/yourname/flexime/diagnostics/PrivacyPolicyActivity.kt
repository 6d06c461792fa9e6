/*
 * Shows a fixed privacy summary as one scrollable, padded text view built entirely in code, with
 * no layout resource and no saved state to restore.
 */
package com.yourname.flexime.diagnostics

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

class PrivacyPolicyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ScrollView(this)
        root.addView(TextView(this).apply {
            textSize = 16f
            setPadding(dp(24), dp(24), dp(24), dp(24))
            text = """
FlexIME 隐私政策（精简版）

1. FlexIME 默认在本地处理输入、候选和设置。
2. 崩溃日志、反馈信息和设备诊断信息默认保存在应用私有目录。
3. 未经你明确同意，不会上传你的输入内容、剪贴板内容或联系人。
4. 反馈与诊断信息可用于改进稳定性，不会用于第三方广告。
5. 你可以随时清空崩溃日志，或卸载应用删除所有本地数据。

如需完整法律文本，请联系开发者提供正式版隐私政策。
""".trimIndent()
        })
        setContentView(root)
    }

    /**
     * Converts dp to pixels by screen density, truncating toward zero: at density 2.75, 24 dp
     * becomes 66 px.
     */
    private fun dp(dp: Int) = (dp * resources.displayMetrics.density).toInt()
}
