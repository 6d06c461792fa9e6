/*
 * Sorts Cand values heaviest first, so weights 3, 9, 5 come out as 9, 5, 3.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** exportLearnedLexicon: 按权重降序排列。 */
internal class PinyinEngineExportLearnedLexiconWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
