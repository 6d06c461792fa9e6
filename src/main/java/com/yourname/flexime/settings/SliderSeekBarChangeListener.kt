/*
 * SeekBar listener that shifts progress by a minimum, shows the shifted value, and reports only
 * user-made changes.
 */
package com.yourname.flexime.settings

import android.widget.SeekBar
import android.widget.TextView

internal class SliderSeekBarChangeListener(
    private val min: Int,
    private val valueText: TextView,
    private val onChanged: (Int) -> Unit,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress starts at 0, so with min 5, progress 3 gives 8.
        val value = min + progress
        valueText.text = value.toString()
        // The text also updates on programmatic changes, but only user changes reach the callback.
        if (fromUser) onChanged(value)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
