/*
 * A timestamped snapshot of row weight JSON; column weights fall back to the default when absent.
 */
package com.yourname.flexime.settings

data class RowWeightHistoryItem(
    val timestamp: Long,
    val weightsJson: String,
    val columnWeightsJson: String = DEFAULT_COLUMN_WEIGHTS_JSON,
)
