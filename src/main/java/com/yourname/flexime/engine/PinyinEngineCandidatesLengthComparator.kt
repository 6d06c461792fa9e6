/*
 * Sorts strings longest first; equal lengths return 0, leaving their order to the sort.
 */
package com.yourname.flexime.engine

/** candidates: 按字符串长度降序排列。 */
internal class PinyinEngineCandidatesLengthComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int { return b.length.compareTo(a.length) }
}
