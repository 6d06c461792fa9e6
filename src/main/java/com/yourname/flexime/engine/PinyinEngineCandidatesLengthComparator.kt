/*
 * Sorts strings longest first; equal lengths return 0, leaving their order to the sort.
 */
package com.yourname.flexime.engine

/** candidates: 按字符串长度降序排列。 */
internal class PinyinEngineCandidatesLengthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int { return (b as String).length.compareTo((a as String).length) }
}
