/*
 * Orders Cand entries heaviest first by comparing b's weight to a's; equal weights return 0.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** 词典加载时按权重降序排列。 */
internal class PinyinEngineLoadDictWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
