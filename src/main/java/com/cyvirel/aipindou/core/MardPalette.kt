package com.cyvirel.aipindou.core

import android.content.Context
import kotlin.math.sqrt

/** MARD 色卡：从 assets/mard_palette.tsv 读一次（色号 + sRGB）。 */
object MardPalette {

    private const val ASSET = "mard_palette.tsv"

    /** 221 色卡的色系：A–H 与 M；291 色卡另含 P、Q、R、T、Y、ZG。 */
    private val SET_SERIES = setOf("A", "B", "C", "D", "E", "F", "G", "H", "M")

    @Volatile var allColors: List<BeadColor> = emptyList()
        private set
    @Volatile var setColors: List<BeadColor> = emptyList()
        private set

    @Synchronized
    fun load(ctx: Context) {
        if (allColors.isNotEmpty()) return
        val colors = ctx.assets.open(ASSET).bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                val (code, hex) = line.split('\t')
                val rgb = hex.trim().removePrefix("#").toInt(16)
                val r = (rgb shr 16) and 0xFF
                val g = (rgb shr 8) and 0xFF
                val b = rgb and 0xFF
                BeadColor(code, code, r, g, b, BeadEngine.rgbToLab(r, g, b))
            }.toList()
        }
        setColors = colors.filter { it.code.trimEnd { c -> c.isDigit() } in SET_SERIES }
        allColors = colors
    }

    /** 291 → 全部 291 色，其余 → 221 色卡。 */
    fun paletteFor(mode: Int): List<BeadColor> = if (mode == 291) allColors else setColors

    fun labelFor(mode: Int): String = if (mode == 291) "MARD 291 色号" else "MARD 221 色号"

    /** 两色在 Lab 空间的欧氏距离（CIE76 ΔE）。 */
    fun distance(a: BeadColor, b: BeadColor): Double {
        val dl = a.lab[0] - b.lab[0]
        val da = a.lab[1] - b.lab[1]
        val db = a.lab[2] - b.lab[2]
        return sqrt(dl * dl + da * da + db * db)
    }
}
