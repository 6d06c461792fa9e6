/*
 * Puts heavier Cand values first by comparing b's weight to a's; equal weights return 0.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** exactCandidates: 按权重降序排列。 */
internal class PinyinEngineExactCandidatesSecondWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
