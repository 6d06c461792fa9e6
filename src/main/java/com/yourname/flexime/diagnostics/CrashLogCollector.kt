/*
 * Appends timestamped error and message entries to one log file in the app's files directory, and
 * lets callers read the file's tail or delete it. Each log overload opens the file in append mode,
 * writes one entry, then calls trimIfNeeded. Every file operation swallows exceptions, so logging
 * never throws to its caller, and a failed read yields an empty list.
 */
package com.yourname.flexime.diagnostics

import android.content.Context
import android.os.Process
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLogCollector {
    /**
     * Size in bytes (262,144) above which trimIfNeeded cuts the file down. MAX_LOG_LINES is only
     * the default tail length for readRecent.
     */
    private const val MAX_LOG_BYTES = 256 * 1024
    private const val MAX_LOG_LINES = 400

    /**
     * The entry is a header line with time, process id, thread name, exception class, message and
     * the optional extra after a pipe. At most 20 stack frames follow, then a blank separator
     * line.
     */
    fun log(context: Context, throwable: Throwable, extra: String? = null) {
        val file = logFile(context)
        try {
            BufferedWriter(FileWriter(file, true)).use { writer ->
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                writer.write("[$timestamp]")
                writer.write(" pid=${Process.myPid()}")
                writer.write(" thread=${Thread.currentThread().name}")
                writer.write(" ${throwable.javaClass.name}: ${throwable.message}")
                if (extra != null) {
                    writer.write(" | $extra")
                }
                writer.write("\n")
                throwable.stackTrace.take(20).forEach { element ->
                    writer.write("    at $element\n")
                }
                writer.write("\n")
                trimIfNeeded(file)
            }
        } catch (_: Exception) {
        }
    }

    fun log(context: Context, message: String) {
        val file = logFile(context)
        try {
            BufferedWriter(FileWriter(file, true)).use { writer ->
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                writer.write("[$timestamp] $message\n")
                trimIfNeeded(file)
            }
        } catch (_: Exception) {
        }
    }

    fun readRecent(context: Context, maxLines: Int = MAX_LOG_LINES): List<String> {
        val file = logFile(context)
        if (!file.exists()) {
            return emptyList()
        }
        return try {
            file.readLines().takeLast(maxLines)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun clear(context: Context) {
        try {
            logFile(context).delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Creates the logs directory on first use so FileWriter can open the file. The first append
     * creates the file itself.
     */
    private fun logFile(context: Context): File {
        val dir = File(context.filesDir, "logs")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, "flexime.log")
    }

    private fun trimIfNeeded(file: File) {
        if (file.length() > MAX_LOG_BYTES) {
            val lines = file.readLines()
            val trimmed = lines.takeLast(200)
            file.writeText(trimmed.joinToString(separator = "\n", postfix = "\n"))
        }
    }
}
