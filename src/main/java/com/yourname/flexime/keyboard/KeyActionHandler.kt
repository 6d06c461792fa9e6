/*
 * Turns a layout key's KeyAction into edits on the editor's InputConnection, or into calls on the
 * four callbacks given at construction. handle is the only entry point. It picks a branch by the
 * action's type string and, for most types, by its value string. Key presses go out as a down
 * event followed by an up event, with ctrl or shift held for shortcuts and selection. No state is
 * kept between calls.
 */
package com.yourname.flexime.keyboard

import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import com.yourname.flexime.layout.KeyAction

/**
 * handleDelimiterBeforeCommit returns true to take over a text commit itself.
 */
class KeyActionHandler(
    private val switchLayout: (String) -> Unit,
    private val sendToInputEngine: (String) -> Unit,
    private val commitCandidateOrSpace: () -> Unit,
    private val handleDelimiterBeforeCommit: (String, InputConnection) -> Boolean
) {

    fun handle(action: KeyAction, inputConnection: InputConnection?) {
        // This check runs before the null check on inputConnection, so engine input still reaches
        // the engine when no editor is connected.
        if (action.type == "engineInput") {
            action.value?.let { sendToInputEngine(it) }
            return
        }

        // Every other branch needs an editor, so with none the action is dropped silently.
        val ic = inputConnection ?: return
        when (action.type) {
            "insertText" -> {
                val text = action.value ?: return
                // A true result skips the commit below and leaves the text to the callback.
                if (handleDelimiterBeforeCommit(text, ic)) return
                ic.commitText(text, 1)
            }
            "keyCode" -> mapKeyCode(action.value)?.let { sendKey(ic, it) }
            "moveCursor" -> {
                // Unknown directions, including null, send no key.
                when (action.value) {
                    "left" -> sendKey(ic, KeyEvent.KEYCODE_DPAD_LEFT)
                    "right" -> sendKey(ic, KeyEvent.KEYCODE_DPAD_RIGHT)
                    "up" -> sendKey(ic, KeyEvent.KEYCODE_DPAD_UP)
                    "down" -> sendKey(ic, KeyEvent.KEYCODE_DPAD_DOWN)
                    "home" -> sendKey(ic, KeyEvent.KEYCODE_MOVE_HOME)
                    "end" -> sendKey(ic, KeyEvent.KEYCODE_MOVE_END)
                }
            }
            "delete" -> {
                // A selection is deleted whole. Otherwise any value other than "after", including
                // null, deletes one character (a whole code point, so an emoji goes at once) before
                // the cursor.
                if (!ic.getSelectedText(0).isNullOrEmpty()) ic.commitText("", 1)
                else when (action.value) {
                    "before" -> ic.deleteSurroundingTextInCodePoints(1, 0)
                    "after" -> ic.deleteSurroundingTextInCodePoints(0, 1)
                    else -> ic.deleteSurroundingTextInCodePoints(1, 0)
                }
            }
            "shortcut" -> handleShortcut(ic, action.value)
            "switchLayout" -> {
                action.value?.let { switchLayout(it) }
            }
            "toggleClipboard" -> {
                // no-op
            }
            "toggleSelection" -> handleToggleSelection(ic)
            "applyTheme" -> {
                // no-op
            }
            "placeholder" -> {
                // no-op
            }
            "commitCandidateOrSpace" -> {
                commitCandidateOrSpace()
            }
        }
    }

    private fun sendKey(ic: InputConnection, keyCode: Int) {
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * Any other string, or null, gives null, and handle then sends nothing.
     */
    private fun mapKeyCode(value: String?): Int? {
        return when (value) {
            "KEYCODE_ENTER" -> KeyEvent.KEYCODE_ENTER
            "KEYCODE_TAB" -> KeyEvent.KEYCODE_TAB
            "KEYCODE_ESCAPE" -> KeyEvent.KEYCODE_ESCAPE
            "KEYCODE_MOVE_HOME" -> KeyEvent.KEYCODE_MOVE_HOME
            "KEYCODE_MOVE_END" -> KeyEvent.KEYCODE_MOVE_END
            else -> null
        }
    }

    private fun handleShortcut(ic: InputConnection, value: String?) {
        // Unknown or null values return before any event is sent.
        val keyCode = when (value) {
            "CTRL_Z" -> KeyEvent.KEYCODE_Z
            "CTRL_X" -> KeyEvent.KEYCODE_X
            "CTRL_C" -> KeyEvent.KEYCODE_C
            "CTRL_V" -> KeyEvent.KEYCODE_V
            "CTRL_A" -> KeyEvent.KEYCODE_A
            else -> return
        }
        // Both events share one timestamp as down time and event time, with repeat 0. For example,
        // "CTRL_C" reaches the editor as C pressed and released with ctrl held.
        val t = System.currentTimeMillis()
        ic.sendKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON))
        ic.sendKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_CTRL_ON))
    }

    private fun handleToggleSelection(ic: InputConnection) {
        // Same pattern as handleShortcut, but with shift on the right arrow. The editor takes shift
        // from a pressed SHIFT key, not from the arrow's meta state, so left shift is held down
        // around the arrow.
        val t = System.currentTimeMillis()
        ic.sendKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, KeyEvent.META_SHIFT_ON))
        ic.sendKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, KeyEvent.META_SHIFT_ON))
        ic.sendKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0, KeyEvent.META_SHIFT_ON))
        ic.sendKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0))
    }
}
