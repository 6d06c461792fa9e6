/*
 * Ranks dict keys by the weight of their first Cand, highest first; missing keys and empty lists
 * count as 0, so they sort after any key with a positive weight.
 */
package com.yourname.flexime.engine

/** latticeKeysByLength: 按 key 在词典中的最高权重降序排列。 */
internal class PinyinEngineLatticeKeysByLengthComparator(private val engine: PinyinEngine) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val wb = engine.dict[b]?.firstOrNull()?.weight ?: 0
        val wa = engine.dict[a]?.firstOrNull()?.weight ?: 0
        return wb.compareTo(wa)
    }
}
