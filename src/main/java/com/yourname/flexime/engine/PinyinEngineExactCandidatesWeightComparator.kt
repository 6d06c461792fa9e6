/*
 * Orders Cand values by descending weight, comparing b to a; any non-Cand element throws
 * ClassCastException.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** exactCandidates: 按权重降序排列。 */
internal class PinyinEngineExactCandidatesWeightComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int { return (b as Cand).weight.compareTo((a as Cand).weight) }
}
