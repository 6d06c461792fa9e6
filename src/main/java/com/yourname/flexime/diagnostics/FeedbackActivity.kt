/*
 * Shows a feedback screen built entirely in code: a box for the user's description, buttons that
 * refresh or clear the crash log, an 80-line log preview and two export buttons. Both export
 * buttons pass the typed text to buildDiagnostics, which gathers timestamp, package, version,
 * process id, message and the same recent log lines into indented JSON. shareDiagnostics saves
 * that JSON to a file and offers it through a chooser as a FileProvider URI. copyDiagnostics puts
 * the same JSON on the clipboard.
 */
package com.yourname.flexime.diagnostics

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class FeedbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    /**
     * logView is captured by the refresh and clear handlers. The input text is read only when an
     * export button is tapped, so the latest typed text is what gets sent.
     */
    private fun render() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            addView(title("反馈与诊断"))
            addView(summary("提交问题时会自动附带版本、设备与近期日志，帮助定位问题。请勿输入敏感信息。"))
        }
        val input = EditText(this).apply {
            hint = "请描述你遇到的问题..."
            minLines = 5
            setLines(6)
            gravity = Gravity.TOP or Gravity.START
        }

        root.addView(input)

        val logView = TextView(this).apply {
            // Filled once when the screen is built, and changed afterwards only by the refresh and
            // clear buttons.
            text = CrashLogCollector.readRecent(this@FeedbackActivity, 80).joinToString("\n")
            textSize = 12f
        }
        val refreshRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val refreshButton = Button(this).apply {
            text = "刷新日志"
            setOnClickListener {
                logView.text = CrashLogCollector.readRecent(this@FeedbackActivity, 80).joinToString("\n")
            }
        }
        // Zero width with weight 1 gives each of the two buttons half of the row.
        refreshRow.addView(refreshButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val clearButton = Button(this).apply {
            text = "清空日志"
            setOnClickListener {
                CrashLogCollector.clear(this@FeedbackActivity)
                // Empties the preview directly instead of rereading, because the log file was just
                // deleted.
                logView.text = ""
                Toast.makeText(this@FeedbackActivity, "日志已清空", Toast.LENGTH_SHORT).show()
            }
        }
        refreshRow.addView(clearButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(refreshRow)
        root.addView(TextView(this).apply {
            text = "近期日志（最近 80 行）"
            setPadding(0, dp(16), 0, dp(6))
        })
        root.addView(ScrollView(this).apply {
            addView(logView)
            // A fixed 360 dp height lets the log scroll inside its own box.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360))
        })

        root.addView(Button(this).apply {
            text = "生成诊断包并分享"
            setOnClickListener { shareDiagnostics(input.text.toString()) }
        })
        root.addView(Button(this).apply {
            text = "复制诊断信息到剪贴板"
            setOnClickListener { copyDiagnostics(input.text.toString()) }
        })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun shareDiagnostics(userMessage: String) {
        val payload = buildDiagnostics(userMessage)
        val outputDir = File(filesDir, "diagnostics")
        // The millisecond timestamp gives each export its own file, so earlier packages are not
        // overwritten.
        val outputFile = File(outputDir, "flexime-diagnostics-${System.currentTimeMillis()}.json")
        outputFile.parentFile?.mkdirs()
        FileWriter(outputFile).use { it.write(payload) }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            // getUriForFile fails unless a provider with this authority is configured to cover the
            // diagnostics directory.
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@FeedbackActivity, "$packageName.provider", outputFile))
            // Lets the app picked in the chooser read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "发送诊断包"))
    }

    private fun copyDiagnostics(userMessage: String) {
        val payload = buildDiagnostics(userMessage)
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("flexime-diagnostics", payload))
        Toast.makeText(this, "诊断信息已复制", Toast.LENGTH_SHORT).show()
    }

    private fun buildDiagnostics(userMessage: String): String {
        val json = JSONObject().apply {
            put("ts", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            put("package", packageName)
            val info = try {
                packageManager.getPackageInfo(packageName, 0)
            } catch (_: Exception) {
                null
            }
            put("versionCode", if (info != null) {
                // longVersionCode exists from API 28. Older devices fall back to the int
                // versionCode widened to Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
            } else {
                -1L
            })
            put("versionName", info?.versionName ?: "unknown")
            put("pid", Process.myPid())
            put("userMessage", userMessage)
            put("recentLogs", JSONArray(CrashLogCollector.readRecent(this@FeedbackActivity, 80)))
        }
        // Two-space indentation keeps the shared file and the clipboard text readable.
        return json.toString(2)
    }

    private fun title(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 24f
        setPadding(0, 0, 0, dp(10))
    }

    private fun summary(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setPadding(0, 0, 0, dp(14))
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
