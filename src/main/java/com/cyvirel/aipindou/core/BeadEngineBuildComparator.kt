/*
 * Orders Int positions into usedPaletteIdx by the count of the palette colour each one points to,
 * with the highest count first.
 */
package com.cyvirel.aipindou.core

import java.util.ArrayList

/** 按所用色的使用数降序排列 */
class BeadEngineBuildComparator<T>(
    private val countByPalette: IntArray,
    private val usedPaletteIdx: ArrayList<Int>,
) : Comparator<T> {
    override fun compare(x: T, y: T): Int = compareValues(countByPalette[usedPaletteIdx[y as Int]], countByPalette[usedPaletteIdx[x as Int]])
}
