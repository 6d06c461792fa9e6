/*
 * Ranks dict keys by the weight of their first Cand, highest first; missing keys and empty lists
 * count as 0, so they sort after any key with a positive weight.
 */
package com.yourname.flexime.engine

/** latticeKeysByLength: 按 key 在词典中的最高权重降序排列。 */
internal class PinyinEngineLatticeKeysByLengthComparator<T>(private val engine: PinyinEngine) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val wa = engine.dict[b as String]?.firstOrNull()?.weight ?: 0
        val wb = engine.dict[a as String]?.firstOrNull()?.weight ?: 0
        return wa.compareTo(wb)
    }
}
