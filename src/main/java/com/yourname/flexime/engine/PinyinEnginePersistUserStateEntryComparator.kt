/*
 * Sorts map entries by their Int value, largest first; values 2, 7, 4 give 7, 4, 2.
 */
package com.yourname.flexime.engine

/** persistUserState: 按条目的值降序排列。 */
internal class PinyinEnginePersistUserStateEntryComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int { return b.value.compareTo(a.value) }
}
