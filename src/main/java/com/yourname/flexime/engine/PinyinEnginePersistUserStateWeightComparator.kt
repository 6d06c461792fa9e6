/*
 * Sorts Cand values by weight from high to low; non-Cand input fails at the cast.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** persistUserState: 按权重降序排列。 */
internal class PinyinEnginePersistUserStateWeightComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int { return b.weight.compareTo(a.weight) }
}
