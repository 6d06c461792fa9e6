/*
 * Orders chars by their count in row, highest first: with a=3, b=1 and c absent, the order is a,
 * b, c.
 */
package com.yourname.flexime.engine

import kotlin.comparisons.compareValues

/** learn: 按 row 中的计数降序排列（缺失的计数排在最后）。 */
internal class PinyinEngineLearnRowComparator(private val row: Map<Char, Int>) : Comparator<Char> {
    override fun compare(a: Char, b: Char): Int { return compareValues(row[b], row[a]) }
}
