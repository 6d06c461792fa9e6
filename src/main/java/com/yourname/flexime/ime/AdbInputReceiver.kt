package com.yourname.flexime.ime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * ADB debug broadcast receiver.
 *
 * Actions:
 *   - ADB_INPUT_TEXT    -- string extra "text"
 *   - ADB_CLEAR_TEXT    -- no extra
 *   - ADB_INPUT_KEYCODE -- string extra "code", parsed as an int
 *   - ADB_INPUT_CHARS   -- string extra "chars", a list of key codes
 *   - ADB_GET_TEXT      -- replies with ADB_TEXT carrying the text length
 *   - FLEX_GET_STATE    -- replies with FLEX_STATE carrying the state
 *   - FLEX_SET_MODE     -- string extra "mode"
 *   - FLEX_SET_LAYOUT   -- string extra "layout"
 *
 * Replies are broadcast with the `android.permission.DUMP` permission required of receivers.
 *
 * Actions are routed to the live IME. If the service is not running, ADB_INPUT_TEXT
 * queues its text and the other actions are dropped.
 */
class AdbInputReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val service = FlexImeService.instance

        when (intent.action) {
            "ADB_INPUT_TEXT" -> {
                val text = intent.getStringExtra("text") ?: return
                if (text.isEmpty()) return
                if (service != null) {
                    service.adbCommitText(text)
                } else {
                    queueText(text)
                }
            }

            "ADB_CLEAR_TEXT" -> {
                service?.adbClearText()
            }

            "ADB_INPUT_KEYCODE" -> {
                val code = intent.getStringExtra("code")?.toIntOrNull() ?: return
                service?.adbSendKeyCode(code)
            }

            "ADB_GET_TEXT" -> {
                val text = service?.adbGetText().orEmpty()
                service?.adbStoreTextForCli(text)
                context.sendBroadcast(
                    Intent("ADB_TEXT").putExtra("length", text.length),
                    "android.permission.DUMP",
                )
                Log.i(LOG_TAG, "ADB_GET_TEXT -> length=${text.length}")
            }

            "FLEX_GET_STATE" -> {
                val state = service?.adbState() ?: "service-not-running"
                context.sendBroadcast(
                    Intent("FLEX_STATE").putExtra("state", state),
                    "android.permission.DUMP",
                )
                Log.i(LOG_TAG, "FLEX_GET_STATE -> $state")
            }

            "FLEX_SET_MODE" -> {
                val mode = intent.getStringExtra("mode") ?: return
                service?.adbSetMode(mode)
            }

            "FLEX_SET_LAYOUT" -> {
                val layout = intent.getStringExtra("layout") ?: return
                service?.adbSetLayout(layout)
            }

            "ADB_INPUT_CHARS" -> {
                // Key codes separated by spaces, commas or newlines, e.g. "29 30 31 32"; unparsable tokens are skipped
                val chars = intent.getStringExtra("chars") ?: return
                for (token in chars.split(' ', ',', '\n')) {
                    val code = token.trim().toIntOrNull() ?: continue
                    service?.adbSendKeyCode(code)
                }
            }
        }
    }

    /**
     * Queue text when there is no live IME (service is not running).
     */
    private fun queueText(text: String) {
        synchronized(FlexImeService.pendingAdbQueue) {
            FlexImeService.pendingAdbQueue.addLast(text)
        }
        Log.i(LOG_TAG, "queued ADB text (no active editor), length=${text.length}")
    }

    companion object {
        private const val LOG_TAG = "FlexIME-AdbInput"
    }
}
