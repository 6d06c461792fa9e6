/*
 * Spinner listener that passes the chosen option string to a callback, after skipping the
 * spinner's first selection event.
 */
package com.yourname.flexime.settings

import android.view.View
import android.widget.AdapterView

internal class ChoiceSpinnerItemSelectedListener(
    private val options: List<String>,
    private val onChanged: (String) -> Unit,
) : AdapterView.OnItemSelectedListener {
    /**
     * Only the first onItemSelected call is swallowed; all later selections pass through.
     */
    private var first = true
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner fires once for its initial selection; ignore that call.
        if (first) {
            first = false
            return
        }
        // position indexes options, so the list must follow the adapter's item order.
        onChanged(options[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
