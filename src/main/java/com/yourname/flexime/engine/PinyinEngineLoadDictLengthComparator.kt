/*
 * Wraps a prior comparator and breaks its ties by text length, shortest first: at equal weight, a
 * 2-char word precedes a 4-char one.
 */
package com.yourname.flexime.engine

import com.yourname.flexime.engine.PinyinEngine.Cand

/** 词典加载时排序：前序比较相等时词长升序（短词优先）。 */
internal class PinyinEngineLoadDictLengthComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        return (a as Cand).text.length.compareTo((b as Cand).text.length)
    }
}
