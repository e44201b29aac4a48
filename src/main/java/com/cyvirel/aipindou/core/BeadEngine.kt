/*
 * Turns a bitmap into a bead pattern. build scales the image so each bead covers an 8×8 pixel
 * block and median-filters it. It then finds an edge-connected background, adjusts tone and
 * matches every pixel to the nearest palette colour in LAB. Each cell takes its most common match,
 * and the grid is cleaned of specks, capped in colour count, stripped of background cells and
 * rendered as a chart bitmap. While processing, cells hold palette indices; at the end they are
 * remapped to indices into a usage-sorted colour list, with EMPTY marking cells without a bead.
 * trimUniformBackground rescales the source to an existing pattern's grid to blank cells under a
 * uniform border colour and re-render, while renderSheet and renderPlain only draw a given grid.
 */
package com.cyvirel.aipindou.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 爱拼豆 · 图纸引擎
 *
 * 把图片量化到 MARD 色卡，生成拼豆图纸（格子色号 + 用量统计），并渲染带网线、刻度和色号图示的图纸页。
 */
object BeadEngine {

    private const val BLOCK = 8 // 每颗豆对应 8×8 像素
    /**
     * Upper bound for longSide in build, whose valid range is BLOCK..MAX_BEADS, that is 8..104
     * beads on the long side.
     */
    const val MAX_BEADS = 104
    /**
     * A source whose longer side exceeds this many pixels is rejected before any scaling takes
     * place.
     */
    const val MAX_INPUT_SIDE = 5200
    private const val SAT_BOOST = 1.20 // 匹配色卡前轻微增饱和
    /**
     * Cell value meaning no bead; every real colour index is 0 or more, so checks throughout use
     * either == EMPTY or < 0.
     */
    const val EMPTY = -1

    // sRGB 分量 → 线性值 查找表
    private val LIN = DoubleArray(256) { i ->
        val d = i / 255.0
        // Standard sRGB transfer curve: the linear segment below 0.04045, the 2.4 power curve
        // above it. LIN[0] is 0 and LIN[255] is 1.0.
        if (d <= 0.04045) d / 12.92 else ((d + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Runs the whole pipeline in fixed order: scale, median filter, background masks, tone adjust,
     * optional softening, per-pixel palette match, per-cell mode, speck removal, smoothing, colour
     * cap, background removal, remap and render. maxColors of 0 or less asks autoColorBudget for
     * the cap. Throws BeadTooLargeException for out-of-range size, unreadable or oversized images
     * and extreme aspect ratios, and IllegalStateException for an empty palette.
     */
    fun build(
        src: Bitmap,
        longSide: Int,
        maxColors: Int = 0,
        pureWhiteBackground: Boolean = true,
        showCodes: Boolean = true,
        palette: List<BeadColor> = MardPalette.setColors,
        bgTolerance: Int = 0,
        colorScale: Float = 1f,
        softenBackground: Boolean = false
    ): BeadPattern {
        // Checked first, so the grid maths below can assume a long side of at least 8 cells.
        if (longSide !in BLOCK..MAX_BEADS) throw BeadTooLargeException("图纸边长需要在 ${BLOCK}～${MAX_BEADS} 钉之间")

        val srcW = src.width
        val srcH = src.height
        if (srcW <= 0 || srcH <= 0) throw BeadTooLargeException("图片读取失败，请换一张试试")

        // 源图片超大 → 直接拒，防 OOM
        if (max(srcW, srcH) > MAX_INPUT_SIDE) {
            throw BeadTooLargeException("图片过大（长边 ${max(srcW, srcH)} 像素，上限 $MAX_INPUT_SIDE），无法生成，请压缩后再试")
        }

        // 长宽比极端 → 排不出规整图纸
        val aspect = max(srcW, srcH).toFloat() / min(srcW, srcH)
        // Example: a 1300×500 source has aspect 2.6 and passes, while 1300×490 (about 2.65) is
        // rejected.
        if (aspect > 2.6f) {
            throw BeadTooLargeException("图片太长了，排不出规整图纸，请裁剪成接近正方形再试")
        }

        // 长边 = longSide 颗，短边按比例
        val gridCols: Int
        val gridRows: Int
        // Example: a 1000×600 source with longSide 50 gives 50 columns and round(50×600/1000) = 30
        // rows. The short side is clamped to at least BLOCK, so a thin image never yields fewer
        // than 8 rows or columns.
        if (srcW >= srcH) {
            gridCols = longSide
            gridRows = (longSide.toFloat() * srcH / srcW).roundToInt().coerceIn(BLOCK, longSide)
        } else {
            gridRows = longSide
            gridCols = (longSide.toFloat() * srcW / srcH).roundToInt().coerceIn(BLOCK, longSide)
        }

        if (gridCols > MAX_BEADS || gridRows > MAX_BEADS) {
            throw BeadTooLargeException("这张图需要 $gridCols×$gridRows 钉，超过 $MAX_BEADS 钉上限，图片过大无法生成")
        }

        val outW = gridCols * BLOCK
        val outH = gridRows * BLOCK

        // ① 缩放到每颗豆 8×8 像素的分辨率
        val scaled: Bitmap = if (srcW <= gridCols * 3 * BLOCK && srcH <= gridRows * 3 * BLOCK) {
            // For 50×30 cells the target is 400×240 pixels. A source up to 1200×720 (three times
            // the target) is filtered in one step; larger ones go through an intermediate 800×480
            // bitmap first.
            Bitmap.createScaledBitmap(src, outW, outH, true)
        } else {
            // 大图：先缩到两倍尺寸再缩到目标尺寸
            val mid = Bitmap.createScaledBitmap(src, gridCols * 2 * BLOCK, gridRows * 2 * BLOCK, true)
            Bitmap.createScaledBitmap(mid, outW, outH, true)
        }
        // Pixels are packed ARGB ints in row-major order with stride outW. All later per-pixel
        // steps index this one array as y*outW+x.
        val pixels = IntArray(outW * outH)
        scaled.copy(Bitmap.Config.ARGB_8888, true).getPixels(pixels, 0, outW, 0, 0, outW, outH)

        // ② 3×3 中值滤波：去掉单像素噪点
        median3(pixels, outW, outH)

        // ③ 边缘背景检测
        val bgMask = if (pureWhiteBackground) {
            // A positive bgTolerance only widens the LAB distance for background candidates from
            // 15 to 18; the flood step's per-channel limit stays at 10.
            backgroundMask(pixels, outW, outH, if (bgTolerance > 0) 18.0 else 15.0, 10)
        } else {
            BooleanArray(outW * outH)
        }
        // 柔化背景时：更宽松的背景范围内亮度低于 200 的像素也一并柔化
        val softMask = if (pureWhiteBackground && softenBackground) {
            // The wider mask (LAB distance 26, flood step 16) adds pixels with Rec.601 luma below
            // 200 to the softened area. Near-white pixels inside the wide mask but outside bgMask
            // keep their colour.
            val wide = backgroundMask(pixels, outW, outH, 26.0, 16)
            val m = bgMask.copyOf()
            for (i in m.indices) {
                if (wide[i]) {
                    val p = pixels[i]
                    if ((((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000 < 200) {
                        m[i] = true
                    }
                }
            }
            m
        } else {
            bgMask
        }

        // Tone adjustment skips bgMask pixels and runs before softening. Softened pixels are then
        // pulled toward the fixed tint from their adjusted values.
        toneAdjust(pixels, outW, outH, bgMask)
        if (softenBackground) this.softenBackground(pixels, softMask)

        // ④ 格级统计背景占比
        val transRatio = FloatArray(gridCols * gridRows)
        // Fraction of each cell's 64 pixels flagged as background in bgMask. For example, 40
        // background pixels give 0.625. This is read in step ⑩ to blank cells.
        for (y in 0 until gridRows) {
            for (x in 0 until gridCols) {
                var t = 0
                for (dy in 0 until BLOCK) {
                    val base = (y * BLOCK + dy) * outW + x * BLOCK
                    for (dx in 0 until BLOCK) if (bgMask[base + dx]) t++
                }
                transRatio[y * gridCols + x] = t / 64f
            }
        }

        // Checked here rather than at entry, so the size and aspect errors above take precedence
        // over a missing palette.
        if (palette.isEmpty()) throw IllegalStateException("色卡未加载")

        var cap = maxColors
        if (cap <= 0) {
            // The automatic budget is scaled by colorScale and then clamped to 6..48. For example,
            // a budget of 24 with colorScale 1.5 gives 36.
            cap = (autoColorBudget(pixels, outW, outH, bgMask, longSide) * colorScale).roundToInt().coerceIn(6, 48)
        }

        // ⑤ 每个像素匹配最近的色卡颜色（LAB，亮度加权）
        val candLab = Array(palette.size) { palette[it].lab }
        // Palette index of the nearest colour for each pixel, filled before cells are formed so
        // that step ⑥ only counts indices.
        val sampleHit = IntArray(outW * outH)
        for (i in pixels.indices) {
            val p = pixels[i]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // Saturation is boosted around the channel mean. Example: (200,100,100) has gray
            // 133.33 and becomes (213,93,93) before conversion to LAB.
            val gray = (r + g + b) / 3.0
            val lab = rgbToLab(
                ((r - gray) * SAT_BOOST + gray).roundToInt().coerceIn(0, 255),
                ((g - gray) * SAT_BOOST + gray).roundToInt().coerceIn(0, 255),
                (gray + (b - gray) * SAT_BOOST).roundToInt().coerceIn(0, 255)
            )
            // Scans the whole palette for each pixel; on equal distance the lower palette index is
            // kept because the comparison is strict.
            var best = 0; var bestD = Double.MAX_VALUE
            for (ci in candLab.indices) {
                val dl = lab[0]-candLab[ci][0]; val da = lab[1]-candLab[ci][1]
                val db = lab[2]-candLab[ci][2]
                // Squared LAB distance with lightness weighted 2.4 times, so a lightness gap
                // counts more than an equal gap in a or b.
                val d = 2.4*dl*dl + da*da + db*db
                if (d < bestD) { bestD = d; best = ci }
            }
            sampleHit[i] = best
        }

        // ⑥ 格级取主色（背景像素不参与，柔化背景时全部参与）
        val baseIdx = IntArray(gridCols * gridRows)
        // Filled in step ⑥, but zeroed and recounted in steps ⑨ and ⑪ after smoothing and cleanup
        // change the grid.
        val colorUse = IntArray(palette.size)
        val cellRmean = FloatArray(gridCols * gridRows)
        val cellGmean = FloatArray(gridCols * gridRows)
        val cellBmean = FloatArray(gridCols * gridRows)
        // Reused scratch buffer for up to 64 pixel matches per cell; only the first n entries are
        // valid for the current cell.
        val sample64 = IntArray(64)
        for (y in 0 until gridRows) {
            for (x in 0 until gridCols) {
                var n = 0; var sumR = 0; var sumG = 0; var sumB = 0
                for (dy in 0 until BLOCK) {
                    val base = (y * BLOCK + dy) * outW + x * BLOCK
                    for (dx in 0 until BLOCK) {
                        val idx = base + dx
                        // With softening on, all 64 pixels count, so n is never zero and this step
                        // never produces EMPTY cells.
                        if (!bgMask[idx] || softenBackground) {
                            sample64[n++] = sampleHit[idx]
                            val p = pixels[idx]
                            sumR += (p shr 16) and 0xFF; sumG += (p shr 8) and 0xFF; sumB += p and 0xFF
                        }
                    }
                }
                val cell = y*gridCols+x
                // A cell made only of background pixels gets EMPTY and zero means; meanErr skips
                // it later.
                if (n == 0) {
                    cellRmean[cell] = 0f
                    cellGmean[cell] = 0f
                    cellBmean[cell] = 0f
                    baseIdx[cell] = EMPTY
                    continue
                }
                cellRmean[cell] = sumR / n.toFloat()
                cellGmean[cell] = sumG / n.toFloat()
                cellBmean[cell] = sumB / n.toFloat()
                // 排序后取最长的连续段作为主色
                for (k in 1 until n) {
                    // Insertion sort of the n samples in ascending order, so equal palette indices
                    // sit in one contiguous run.
                    val v = sample64[k]
                    var j = k - 1
                    while (j >= 0 && sample64[j] > v) { sample64[j + 1] = sample64[j]; j-- }
                    sample64[j + 1] = v
                }
                // Picks the longest run of equal indices. Because the comparison is strict, a tie
                // keeps the earlier run, which is the smaller palette index. With n = 1 the loop
                // does not run and the single sample wins.
                var mode = sample64[0]; var bestRun = 0; var run = 1
                for (k in 1 until n) {
                    if (sample64[k] == sample64[k - 1]) run++ else run = 1
                    if (run > bestRun) { bestRun = run; mode = sample64[k] }
                }
                baseIdx[cell] = mode
                if (mode >= 0) colorUse[mode]++
            }
        }

        // ⑦ 清理小噪点
        removeSpecks(baseIdx, gridCols, gridRows)

        // ⑧ 两轮平滑：与周围几乎不同色的孤立格改为邻居中最多的颜色
        for (iter in 0 until 2) {
            // Reads baseIdx and writes into a copy, so changes made in one pass do not affect
            // other cells until the next pass.
            val next = baseIdx.copyOf()
            for (y in 0 until gridRows) {
                for (x in 0 until gridCols) {
                    val c = baseIdx[y*gridCols+x]
                    if (c < 0) continue
                    var match = 0
                    val nh = IntArray(8); var nhN = 0
                    for (dy in -1..1) for (dx in -1..1) {
                        if (dx==0 && dy==0) continue
                        val nx=x+dx; val ny=y+dy
                        if (nx in 0 until gridCols && ny in 0 until gridRows) {
                            val nc = baseIdx[ny*gridCols+nx]
                            if (nc >= 0) { nh[nhN++]=nc; if (nc==c) match++ }
                        }
                    }
                    // A non-empty cell is replaced when at most one of its non-empty 8-neighbours
                    // shares its colour and at least four neighbours are non-empty. Empty cells
                    // are never changed here.
                    if (match <= 1 && nhN >= 4) {
                        // Most frequent neighbour colour; ties go to the one met first in scan
                        // order, which starts at the top-left neighbour.
                        var bc=nh[0]; var bcn=0
                        for (i in 0 until nhN) {
                            var cn=0
                            for (j in 0 until nhN) if (nh[j]==nh[i]) cn++
                            if (cn > bcn) { bcn=cn; bc=nh[i] }
                        }
                        next[y*gridCols+x] = bc
                    }
                }
            }
            for (i in next.indices) baseIdx[i] = next[i]
        }

        // ⑨ 限制颜色数：用量最少的颜色并入色差最近的在用颜色
        for (i in colorUse.indices) colorUse[i] = 0
        // Recounts after smoothing, because steps ⑦ and ⑧ moved cells between colours.
        for (v in baseIdx) if (v >= 0) colorUse[v]++
        var alive = 0
        for (i in colorUse.indices) if (colorUse[i] > 0) alive++
        while (alive > cap) {
            // Least-used colour still alive. Ties go to the lowest palette index, since the test
            // requires strictly less than the current minimum.
            var minIdx = -1; var minU = Int.MAX_VALUE
            for (i in colorUse.indices) if (colorUse[i] in 1 until minU) { minU = colorUse[i]; minIdx = i }
            if (minIdx < 0) break
            // Target is the nearest other colour still in use, by MardPalette.distance. Example:
            // with cap 2 and uses A:10, B:3, C:5, B is merged into whichever of A and C is nearer,
            // and its 3 cells move there.
            var best = -1; var bestD = Double.MAX_VALUE
            for (i in colorUse.indices) if (i != minIdx && colorUse[i] > 0) {
                val dd = MardPalette.distance(palette[minIdx], palette[i])
                if (dd < bestD) { bestD = dd; best = i }
            }
            if (best < 0) break
            // The counts are moved along with the cells, so the next loop iteration sees the
            // merged usage without a recount.
            for (i in baseIdx.indices) if (baseIdx[i]==minIdx) baseIdx[i]=best
            colorUse[best] += colorUse[minIdx]; colorUse[minIdx] = 0
            alive--
        }

        // ⑩ 去背景：背景占比高的格置空，只保留主体，封闭空洞补齐
        if (pureWhiteBackground && !softenBackground) {
            // A cell is emptied when at least 55% of its pixels are background, that is 36 or more
            // of 64.
            for (i in baseIdx.indices) if (transRatio[i] >= 0.55f) baseIdx[i] = EMPTY
            // Runs after blanking, so fragments cut off by removed background cells are dropped as
            // separate components.
            keepMainComponent(baseIdx, gridCols, gridRows)
            // Holes left inside the kept subject are filled with the palette's whitest colour,
            // chosen by whiteIndex.
            fillEnclosedHoles(baseIdx, gridCols, gridRows, whiteIndex(palette))
        }

        // ⑪ 重新计数 → 按用量排序 → 重新映射
        for (i in colorUse.indices) colorUse[i] = 0
        // Final counts include cells changed by background removal, component pruning and hole
        // filling.
        for (v in baseIdx) if (v >= 0) colorUse[v]++
        val aliveIdx = ArrayList<Int>()
        for (i in colorUse.indices) if (colorUse[i] > 0) aliveIdx.add(i)
        // sortedByDescending is stable, so colours with equal counts keep their palette order.
        // Index 0 of the output is the most used colour.
        val aliveSorted = aliveIdx.sortedByDescending { colorUse[it] }
        val remapTo = hashMapOf<Int, Int>()
        val usedColors = ArrayList<BeadColor>(aliveSorted.size)
        val usedCounts = IntArray(aliveSorted.size)
        for ((k, srcIdx) in aliveSorted.withIndex()) {
            remapTo[srcIdx] = k
            usedColors.add(palette[srcIdx])
            usedCounts[k] = colorUse[srcIdx]
        }
        // Every non-negative baseIdx value has a count of at least 1, so it has an entry in
        // remapTo.
        val cells = IntArray(baseIdx.size) { i ->
            if (baseIdx[i] < 0) EMPTY else remapTo[baseIdx[i]] ?: 0
        }

        // ── 算指标 ──
        // 噪点量：与周围几乎不同色的格子占非背景格的比例（低好）
        var speckCount = 0
        // Unlike step ⑧, out-of-grid positions are skipped but EMPTY neighbours still count
        // towards cnt. This ratio measures what the smoothing left behind.
        for (y in 0 until gridRows) for (x in 0 until gridCols) {
            val c = cells[y*gridCols+x]; if (c == EMPTY) continue
            var m=0; var cnt=0
            for (dy in -1..1) for (dx in -1..1) {
                if (dx==0&&dy==0) continue
                val nx=x+dx; val ny=y+dy
                if (nx in 0 until gridCols && ny in 0 until gridRows) { cnt++; if (cells[ny*gridCols+nx]==c) m++ }
            }
            if (m<=1 && cnt>=4) speckCount++
        }
        val nonBg = cells.count { it != EMPTY }
        // An all-empty grid reports a noise ratio of 1 rather than dividing by zero.
        val noiseRatio = if (nonBg == 0) 1f else speckCount.toFloat() / nonBg.toFloat()

        // 平均色差：格子像素均值 vs 最终豆色（LAB）
        var errSum = 0.0; var errCnt = 0
        // CIE76 distance between each cell's mean pixel colour (after tone adjust, before
        // saturation boost) and the bead colour finally assigned to it, averaged over non-empty
        // cells.
        for (i in cells.indices) {
            val c = cells[i]; if (c == EMPTY) continue
            val col = usedColors[c]
            val lab = rgbToLab(
                cellRmean[i].roundToInt().coerceIn(0, 255),
                cellGmean[i].roundToInt().coerceIn(0, 255),
                cellBmean[i].roundToInt().coerceIn(0, 255)
            )
            val dl=lab[0]-col.lab[0]; val da=lab[1]-col.lab[1]; val db=lab[2]-col.lab[2]
            errSum += sqrt(dl*dl+da*da+db*db); errCnt++
        }
        val meanErr = if (errCnt == 0) 0f else (errSum / errCnt).toFloat()

        // The chart title depends only on palette size, via paletteTitle.
        val sheet = renderChart(gridCols, gridRows, cells, usedColors, usedCounts, showCodes, paletteTitle(palette))
        return BeadPattern(gridCols, gridRows, cells, usedColors, usedCounts, sheet, noiseRatio, meanErr)
    }

    // 按颜色丰富度、强边缘比例和图纸尺寸估算需要的颜色数
    private fun autoColorBudget(pixels: IntArray, w: Int, h: Int, bgMask: BooleanArray, longSide: Int): Int {
        // 12-bit buckets made from the top 4 bits of each channel; distinct buckets per
        // non-background pixel measure colour variety.
        val bins = HashSet<Int>()
        var nonBg = 0
        var edgeSum = 0
        var strongEdge = 0
        for (y in 0 until h) {
            val rowBase = y * w
            for (x in 0 until w) {
                val p = rowBase + x
                if (bgMask[p]) continue
                val c = pixels[p]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                // Example: (200,100,50) maps to bucket (12<<8)|(6<<4)|3.
                bins.add(((r shr 4) shl 8) or ((g shr 4) shl 4) or (b shr 4))
                nonBg++
                if (x > 0 && !bgMask[p - 1]) {
                    edgeSum++
                    val l = pixels[p - 1]
                    val d = abs(r - ((l shr 16) and 0xFF)) + abs(g - ((l shr 8) and 0xFF)) + abs(b - (l and 0xFF))
                    // Only left-neighbour pairs where both pixels are non-background are counted.
                    // A pair is a strong edge when the summed channel difference is over 90.
                    if (d > 90) strongEdge++
                }
            }
        }
        // With fewer than 64 non-background pixels (under one cell's worth) a fixed budget of 12
        // is used.
        if (nonBg < 64) return 12
        val flatButColorful = bins.size.toFloat() / nonBg
        val edgeRich = if (edgeSum == 0) 0f else strongEdge.toFloat() / edgeSum
        val sizeBonus = longSide * 0.26
        val base = 9.0 + sizeBonus
        // Example: longSide 50 gives base 22. A bucket ratio of 0.02 and edge ratio of 0.1 give
        // factor 0.70+0.32+0.085 = 1.105, and round(22×1.105) = 24.
        val factor = 0.70 + flatButColorful * 16.0 + edgeRich * 0.85
        return (base * factor).roundToInt().coerceIn(8, 42)
    }

    // 背景检测：统计边带上的颜色桶，取占比最高的几种作为背景色，再从四边按色差泛洪
    private fun backgroundMask(pixels: IntArray, w: Int, h: Int, maxDist: Double, tol: Int): BooleanArray {
        // Returns an all-false mask when nothing qualifies. Callers therefore treat "no
        // background" and "background detection skipped" the same way.
        val total = w * h
        val mask = BooleanArray(total)
        // Images under 8 pixels on a side get no background, so the band and ring sampling below
        // always has room.
        if (w < 8 || h < 8) return mask

        // 每通道取高 4 位组成颜色桶
        fun bucketOf(c: Int): Int =
            ((((c shr 16) and 0xFF) shr 4) shl 8) or ((((c shr 8) and 0xFF) shr 4) shl 4) or ((c and 0xFF) shr 4)

        val border = HashMap<Int, Int>()
        // Sampling ring inset by 2% of the short side. Example: 400×240 gives band 4.
        val band = max(1, (min(w, h) * 0.02f).toInt())
        fun addBorder(idx: Int) {
            val key = bucketOf(pixels[idx])
            border[key] = (border[key] ?: 0) + 1
        }
        for (x in band until w - band) { addBorder(band * w + x); addBorder((h - 1 - band) * w + x) }
        for (y in band until h - band) { addBorder(y * w + band); addBorder(y * w + w - 1 - band) }
        // coerceAtLeast(1) keeps the share computation below from dividing by zero.
        val borderTotal = border.values.sum().coerceAtLeast(1)
        // 至多 8 种候选；占比很小的近白/近黑灰色不作为候选
        val top = border.entries.sortedByDescending { it.value }.filter { e ->
            if (e.value.toFloat() / borderTotal < 0.06f) {
                // Rebuilds an approximate colour from the bucket; nibble×17 maps 0..15 onto
                // 0..255.
                val r = ((e.key shr 8) and 0xF) * 17
                val g = ((e.key shr 4) and 0xF) * 17
                val b = (e.key and 0xF) * 17
                val avg = (r + g + b) / 3
                // A bucket under 6% of the ring is dropped only when it is nearly gray (channel
                // spread under 12) and very light (average over 240) or very dark (under 18). Any
                // bucket at 6% or more is always kept.
                !(max(r, max(g, b)) - min(r, min(g, b)) < 12 && (avg > 240 || avg < 18))
            } else {
                true
            }
        }.take(8)
        // No candidates means no background.
        if (top.isEmpty()) return mask

        // 用最外圈像素求每个候选桶的平均色
        val sums = Array(top.size) { DoubleArray(4) }
        // Reference colours are averaged from the outermost pixel ring, which is a different ring
        // from the inset band used to choose the buckets.
        for (y in 0 until h) {
            val row = y * w
            val edgeRow = y == 0 || y == h - 1
            for (x in 0 until w) {
                if (!edgeRow && x != 0 && x != w - 1) continue
                val c = pixels[row + x]
                val bucket = bucketOf(c)
                val k = top.indexOfFirst { it.key == bucket }
                if (k >= 0) {
                    val s = sums[k]
                    s[0] += ((c shr 16) and 0xFF).toDouble()
                    s[1] += ((c shr 8) and 0xFF).toDouble()
                    s[2] += (c and 0xFF).toDouble()
                    s[3] += 1.0
                }
            }
        }
        val refL = DoubleArray(top.size)
        val refA = DoubleArray(top.size)
        val refB = DoubleArray(top.size)
        for (k in top.indices) {
            val s = sums[k]
            val n = s[3]
            // A candidate bucket with no pixels on the outer ring falls back to L 255, a 0, b 0.
            if (n < 1.0) {
                refL[k] = 255.0; refA[k] = 0.0; refB[k] = 0.0
            } else {
                val lab = rgbToLab(
                    (s[0] / n).roundToInt().coerceIn(0, 255),
                    (s[1] / n).roundToInt().coerceIn(0, 255),
                    (s[2] / n).roundToInt().coerceIn(0, 255)
                )
                refL[k] = lab[0]; refA[k] = lab[1]; refB[k] = lab[2]
            }
        }

        // 与任一背景色的 LAB 距离不超过 maxDist 的像素可作为背景
        val near = BooleanArray(total)
        // Precomputes, for every pixel, whether it lies within maxDist in LAB of any reference
        // colour. The flood below can only enter pixels marked here.
        for (i in pixels.indices) {
            val c = pixels[i]
            val lab = rgbToLab((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
            var best = Double.MAX_VALUE
            for (k in top.indices) {
                val dl = lab[0] - refL[k]; val da = lab[1] - refA[k]; val db = lab[2] - refB[k]
                val dist = sqrt(dl * dl + da * da + db * db)
                if (dist < best) {
                    best = dist
                    // Stops scanning candidates at the first one within range, since any match is
                    // enough to set near to true.
                    if (dist <= maxDist) break
                }
            }
            near[i] = best <= maxDist
        }

        // 从四边泛洪，相邻像素逐通道差不超过 tol 才扩展
        val queue = IntArray(total)
        var qt = 0
        // Seeds only near pixels on the image edges; an image whose edges are all far from every
        // reference gets no background.
        fun seed(idx: Int) { if (!mask[idx] && near[idx]) { mask[idx] = true; queue[qt++] = idx } }
        for (x in 0 until w) { seed(x); seed((h - 1) * w + x) }
        for (y in 0 until h) { seed(y * w); seed(y * w + w - 1) }
        var qh = 0
        // Breadth-first flood over 4-neighbours. A neighbour joins only when it is near a
        // reference and its largest channel difference from the current pixel is at most tol, so
        // the fill stops at sharp colour steps.
        while (qh < qt) {
            val idx = queue[qh++]
            val c = pixels[idx]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val x = idx % w; val y = idx / w
            for (dir in 0 until 4) {
                val nx = x + when (dir) { 0 -> -1; 1 -> 1; else -> 0 }
                val ny = y + when (dir) { 2 -> -1; 3 -> 1; else -> 0 }
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                val ni = ny * w + nx
                if (!mask[ni] && near[ni]) {
                    val nc = pixels[ni]
                    val d = max(abs(((nc shr 16) and 0xFF) - r), max(abs(((nc shr 8) and 0xFF) - g), abs((nc and 0xFF) - b)))
                    if (d <= tol) { mask[ni] = true; queue[qt++] = ni }
                }
            }
        }
        // 背景过少或几乎全图 → 视为没有背景
        if (qt < total * 0.05f || qt > total * 0.94f) return BooleanArray(total)
        // A kept mask covers between 5% and 94% of the pixels.
        return mask
    }

    /**
     * Returns the palette index that best balances brightness against colourfulness; the first
     * index wins ties.
     */
    private fun whiteIndex(palette: List<BeadColor>): Int {
        var best = 0
        var bestScore = -1.0
        for (i in palette.indices) {
            val c = palette[i]
            val lum = 0.299 * c.r + 0.587 * c.g + 0.114 * c.b
            val chroma = (max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b))).toFloat()
            // Example: (255,255,255) scores 255, while (250,250,240) has luma about 248.9 and
            // chroma 10, so it scores about 232.9.
            val score = lum - chroma * 1.60
            if (score > bestScore) { best = i; bestScore = score }
        }
        return best
    }

    // 只保留较大的非背景连通块（8 邻接），小于最大块 12%（至少 6 格）的置空
    private fun keepMainComponent(grid: IntArray, cols: Int, rows: Int) {
        // Works in place on palette-index cells; only non-negative cells form components.
        val visited = BooleanArray(grid.size)
        val queue = IntArray(grid.size)
        val size = ArrayList<Int>()
        val seeds = ArrayList<Int>()
        // First pass: labels each 8-connected component, recording its size and the cell where it
        // started.
        for (i0 in grid.indices) {
            if (visited[i0] || grid[i0] < 0) continue
            var qh = 0; var qt = 0
            queue[qt++] = i0; visited[i0] = true
            while (qh < qt) {
                val idx = queue[qh++]
                val x = idx % cols; val y = idx / cols
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx==0 && dy==0) continue
                    val nx=x+dx; val ny=y+dy
                    if (nx !in 0 until cols || ny !in 0 until rows) continue
                    val ni=ny*cols+nx
                    if (!visited[ni] && grid[ni]>=0) { visited[ni]=true; queue[qt++]=ni }
                }
            }
            // qt equals the number of cells reached, which is the component size, since the queue
            // restarts at zero for each component.
            size.add(qt); seeds.add(i0)
        }
        if (size.isEmpty()) return
        val maxSize = size.max()
        // Example: a largest component of 200 cells gives minKeep 24. When the largest component
        // has fewer than 6 cells, every component is cleared.
        val minKeep = (maxSize * 0.12f).roundToInt().coerceAtLeast(6)
        // The second pass refloods from the stored seeds with a fresh visited array and clears
        // each small component.
        visited.fill(false)
        for (ci in size.indices) {
            if (size[ci] >= minKeep) continue
            // 小连通块 → 变背景
            val seed0 = seeds[ci]
            var qh = 0; var qt = 0
            queue[qt++] = seed0; visited[seed0] = true
            while (qh < qt) {
                val idx = queue[qh++]
                grid[idx] = EMPTY
                val x = idx % cols; val y = idx / cols
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx==0 && dy==0) continue
                    val nx=x+dx; val ny=y+dy
                    if (nx !in 0 until cols || ny !in 0 until rows) continue
                    val ni=ny*cols+nx
                    if (!visited[ni] && grid[ni]>=0) { visited[ni]=true; queue[qt++]=ni }
                }
            }
        }
    }

    // 去掉 4 邻接连通、格数过少的孤立块
    private fun dropSmallIslands(grid: IntArray, cols: Int, rows: Int) {
        val minSize = max(6, (cols * rows * 0.004f).roundToInt())
        val visited = BooleanArray(grid.size)
        val queue = IntArray(grid.size)
        for (i0 in grid.indices) {
            if (visited[i0] || grid[i0] < 0) continue
            var qh = 0; var qt = 0
            queue[qt++] = i0; visited[i0] = true
            while (qh < qt) {
                val idx = queue[qh++]
                val x = idx % cols; val y = idx / cols
                if (x > 0) { val ni = idx - 1; if (!visited[ni] && grid[ni] >= 0) { visited[ni] = true; queue[qt++] = ni } }
                if (x < cols - 1) { val ni = idx + 1; if (!visited[ni] && grid[ni] >= 0) { visited[ni] = true; queue[qt++] = ni } }
                if (y > 0) { val ni = idx - cols; if (!visited[ni] && grid[ni] >= 0) { visited[ni] = true; queue[qt++] = ni } }
                if (y < rows - 1) { val ni = idx + cols; if (!visited[ni] && grid[ni] >= 0) { visited[ni] = true; queue[qt++] = ni } }
            }
            if (qt < minSize) {
                for (k in 0 until qt) grid[queue[k]] = EMPTY
            }
        }
    }

    // 小色块清理：不贴边、不超过 3 格的同色块，改为周围出现最多的颜色（至少 4 次）
    private fun removeSpecks(grid: IntArray, cols: Int, rows: Int) {
        val visited = BooleanArray(grid.size)
        val queue = IntArray(grid.size)
        // Each 8-connected group of one colour is visited once; EMPTY cells are skipped.
        for (i0 in grid.indices) {
            if (visited[i0]) continue
            val c0 = grid[i0]; if (c0 < 0) continue
            var qh = 0; var qt = 0
            queue[qt++] = i0; visited[i0] = true
            var touchGridEdge = false
            while (qh < qt) {
                val idx = queue[qh++]
                val x = idx % cols; val y = idx / cols
                // Any cell of the group lying on the grid border exempts the whole group from
                // recolouring.
                if (x == 0 || y == 0 || x == cols-1 || y == rows-1) touchGridEdge = true
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx==0 && dy==0) continue
                    val nx=x+dx; val ny=y+dy
                    if (nx !in 0 until cols || ny !in 0 until rows) continue
                    val ni=ny*cols+nx
                    if (!visited[ni] && grid[ni]==c0) { visited[ni]=true; queue[qt++]=ni }
                }
            }
            // Only interior groups of 1 to 3 cells are considered.
            if (touchGridEdge || qt > 3) continue
            // 收集周围的非背景色（只保留 8 个槽位，循环覆盖）
            val nb = IntArray(8)
            var nbSeen=0
            for (qi in 0 until qt) {
                val idx = queue[qi]; val x = idx % cols; val y = idx / cols
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx==0 && dy==0) continue
                    val nx=x+dx; val ny=y+dy
                    if (nx !in 0 until cols || ny !in 0 until rows) continue
                    val v = grid[ny*cols+nx]
                    if (v < 0) continue
                    // Neighbours are collected per group cell, including the group's own cells,
                    // which carry c0. After eight entries, later ones overwrite the earliest
                    // slots.
                    nb[nbSeen%8] = v
                    nbSeen++
                }
            }
            val scanN = minOf(nbSeen, 8)
            // Starts from c0. If c0 itself is the majority, the rewrite below leaves the group
            // unchanged.
            var topV = c0; var topC = 0
            for (i in 0 until scanN) {
                var c = 0
                for (j in 0 until minOf(nbSeen,8)) if (nb[j]==nb[i]) c++
                if (c > topC) { topC = c; topV = nb[i] }
            }
            // Example: a single cell surrounded by eight cells of colour 5 records 5 eight times,
            // so topC is 8 and the cell becomes 5.
            if (topC >= 4) {
                for (qi in 0 until qt) grid[queue[qi]] = topV
            }
        }
    }

    // 被非背景包围的空格：单格空洞按周围多数色补上，较小或稀疏的空洞整块填白
    private fun fillEnclosedHoles(grid: IntArray, cols: Int, rows: Int, whiteIdx: Int) {
        // Takes palette-index cells and the index to use as white; only EMPTY cells are changed.
        val visited = BooleanArray(grid.size)
        val queue = IntArray(grid.size)
        var qt = 0
        // The first flood marks every EMPTY cell 4-connected to the grid border as outside, so it
        // is never filled.
        fun push(idx: Int) { if (!visited[idx] && grid[idx] == EMPTY) { visited[idx] = true; queue[qt++] = idx } }
        for (x in 0 until cols) { push(x); push((rows - 1) * cols + x) }
        for (y in 0 until rows) { push(y * cols); push(y * cols + cols - 1) }
        var qh = 0
        while (qh < qt) {
            val idx = queue[qh++]
            val x = idx % cols; val y = idx / cols
            if (x > 0) push(idx - 1)
            if (x < cols - 1) push(idx + 1)
            if (y > 0) push(idx - cols)
            if (y < rows - 1) push(idx + cols)
        }
        // Each remaining EMPTY component is enclosed by non-empty cells and is measured with its
        // bounding box.
        for (i0 in grid.indices) {
            if (grid[i0] != EMPTY || visited[i0]) continue
            var n = 0
            fun visit(idx: Int) {
                if (idx >= 0 && idx < grid.size && !visited[idx] && grid[idx] == EMPTY) { visited[idx] = true; queue[n++] = idx }
            }
            queue[n++] = i0; visited[i0] = true
            // The box starts inverted and is widened by every cell of the component.
            var minX = cols; var minY = rows; var maxX = 0; var maxY = 0
            var head = 0
            while (head < n) {
                val idx = queue[head++]
                val x = idx % cols; val y = idx / cols
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
                if (x > 0) visit(idx - 1)
                if (x < cols - 1) visit(idx + 1)
                if (y > 0) visit(idx - cols)
                if (y < rows - 1) visit(idx + cols)
            }
            // 大而且在外接矩形里占得满的空洞保留
            if (n > grid.size / 5 && n > (maxX - minX + 1) * 0.25 * (maxY - minY + 1)) continue
            // A lone enclosed cell is never on the border and has four non-empty orthogonal
            // neighbours, so cnt is between 4 and 8. It is filled only when at least one diagonal
            // is coloured too.
            if (n == 1) {
                val nb = IntArray(8); var cnt = 0
                val x0 = i0 % cols; val y0 = i0 / cols
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x0 + dx; val ny = y0 + dy
                    if (nx !in 0 until cols || ny !in 0 until rows) continue
                    val v = grid[ny * cols + nx]
                    if (v != EMPTY) nb[cnt++] = v
                }
                if (cnt >= 5) {
                    var top = nb[0]; var topC = 0
                    for (i in 0 until cnt) {
                        var c = 0
                        for (j in 0 until cnt) if (nb[j] == nb[i]) c++
                        if (c > topC) { topC = c; top = nb[i] }
                    }
                    grid[i0] = top
                }
            } else {
                // Multi-cell holes become white rather than taking neighbour colours.
                for (k in 0 until n) grid[queue[k]] = whiteIdx
            }
        }
    }

    // 内部空格：周围至少 6 格有色且多数色出现至少 4 次时填上该色，共两轮
    private fun fillHoles(grid: IntArray, cols: Int, rows: Int) {
        repeat(2) {
            val update = grid.copyOf()
            for (y in 1 until rows-1) for (x in 1 until cols-1) {
                val idx = y*cols+x
                if (grid[idx] != EMPTY) continue
                val nb = IntArray(8)
                var filled = 0
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx==0&&dy==0) continue
                    val v = grid[(y+dy)*cols+x+dx]
                    if (v != EMPTY) { nb[filled] = v; filled++ }
                }
                if (filled < 6) continue
                var top=nb[0]; var best=0
                for (i in 0 until filled) {
                    var c = 0
                    for (j in 0 until filled) if (nb[j] == nb[i]) c++
                    if (c > best) { best = c; top = nb[i] }
                }
                if (best >= 4) update[idx] = top
            }
            for (i in grid.indices) grid[i] = update[i]
        }
    }

    // 从边缘连通的近白格子置空（占比不足 6% 时不处理）
    private fun markBackgroundCells(grid: IntArray, cols:Int, rows:Int, rMean:FloatArray, gMean:FloatArray, bMean:FloatArray, strict:Boolean=false) {
        val area = cols*rows
        val visited= BooleanArray(area); val queue=IntArray(area)
        var qh=0; var qt=0
        fun probablyWhite(idx:Int):Boolean {
            val r=rMean[idx]; val g=gMean[idx]; val b=bMean[idx]
            val minE = if (strict) 253f else 248f
            val chrom = if (strict) 5f else 10f
            if (r<minE || g<minE || b<minE) return false
            if (maxOf(r,g,b)-minOf(r,g,b) > chrom) return false
            return true
        }
        fun push(idx:Int) { if (!visited[idx] && probablyWhite(idx)) { visited[idx]=true; queue[qt++]=idx } }
        for (x in 0 until cols) { push(x); push((rows-1)*cols+x) }
        for (y in 0 until rows) { push(y*cols); push(y*cols+cols-1) }
        while (qh<qt) {
            val idx=queue[qh++]; val x=idx%cols; val y=idx/cols
            if (x>0) push(idx-1); if (x<cols-1) push(idx+1); if (y>0) push(idx-cols); if (y<rows-1) push(idx+cols)
        }
        if (qt < area*0.06f) return
        for (i in 0 until qt) grid[queue[i]] = EMPTY
    }

    /**
     * A palette of 280 or more colours gets the 291 label; any smaller palette gets the 221 label.
     */
    private fun paletteTitle(palette: List<BeadColor>): String =
        if (palette.size>=280) "MARD 291 色号" else "MARD 221 色号"

    // 边缘连通背景白化：以四边平均色为背景色泛洪，覆盖足够大时一律改成白色
    private fun whitenBackground(pixels: IntArray, w: Int, h: Int, tol: Int = 0) {
        if (w <= 0 || h <= 0) return
        // 背景色：四边像素平均
        var sr = 0; var sg = 0; var sb = 0; var sn = 0
        fun addSeed(idx: Int) { val c = pixels[idx]; sr += (c shr 16) and 0xFF; sg += (c shr 8) and 0xFF; sb += c and 0xFF; sn++ }
        for (x in 0 until w) { addSeed(x); addSeed((h - 1) * w + x) }
        for (y in 1 until h - 1) { addSeed(y * w); addSeed(y * w + w - 1) }
        if (sn == 0) return
        val avgR = sr / sn; val avgG = sg / sn; val avgB = sb / sn
        val bright = avgR > 205 && avgG > 205 && avgB > 205
        val tolerance = if (tol > 0) tol else if (bright) 34 else 38
        val total = w * h
        val visited = BooleanArray(total)
        val queue = IntArray(total)
        var qh = 0; var qt = 0
        fun isBg(idx: Int): Boolean {
            val c = pixels[idx]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            return abs(r - avgR) <= tolerance && abs(g - avgG) <= tolerance && abs(b - avgB) <= tolerance
        }
        fun push(idx: Int) { if (!visited[idx]) { if (isBg(idx)) { visited[idx] = true; queue[qt++] = idx } } }
        for (x in 0 until w) { push(x); push((h - 1) * w + x) }
        for (y in 0 until h) { push(y * w); push(y * w + w - 1) }
        while (qh < qt) {
            val idx = queue[qh++]
            val x = idx % w; val y = idx / w
            if (x > 0) push(idx - 1); if (x < w - 1) push(idx + 1)
            if (y > 0) push(idx - w); if (y < h - 1) push(idx + w)
        }
        if (qt < total * 0.10f) return
        for (idx in 0 until qt) pixels[queue[idx]] = Color.WHITE
    }

    /**
     * Returns the first histogram bin at which the cumulative count reaches round(total×p), with a
     * target of at least 1. Example: total 1000 and p 0.02 give target 20.
     */
    private fun histPercentile(h: IntArray, total: Int, p: Float): Int {
        val target = (total * p).roundToInt().coerceIn(1, total)
        var sum = 0
        for (i in h.indices) { sum += h[i]; if (sum >= target) return i }
        return h.size - 1
    }

    /**
     * 背景柔化：降低饱和后向暖杏色 (#E4DFD5) 靠拢 88%
     */
    private fun softenBackground(pixels: IntArray, mask: BooleanArray) {
        // Example: (100,150,200) has luma 140. Desaturating gives (134,141,149), and moving 88% of
        // the way to (228,223,213) gives (216,213,205).
        for (i in pixels.indices) {
            if (!mask[i]) continue
            val c = pixels[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val lum = (r * 299 + g * 587 + b * 114) / 1000
            // 去色：保留 15% 原色
            val f = lum * 0.85f
            val nr = (r * 0.15f + f).toInt()
            val ng = (g * 0.15f + f).toInt()
            val nb = (b * 0.15f + f).toInt()
            // 推向暖杏色
            val tr = 0xE4; val tg = 0xDF; val tb = 0xD5
            val sr = nr + ((tr - nr) * 0.88f).toInt()
            val sg = ng + ((tg - ng) * 0.88f).toInt()
            val sb = nb + ((tb - nb) * 0.88f).toInt()
            pixels[i] = (0xFF shl 24) or (sr.coerceIn(0,255) shl 16) or (sg.coerceIn(0,255) shl 8) or sb.coerceIn(0,255)
        }
    }

    // 色调调整（只处理非背景像素）：2%~98% 亮度拉伸（最多 1.26 倍），暗部略提亮、加对比，并增饱和
    private fun toneAdjust(pixels: IntArray, w: Int, h: Int, bgMask: BooleanArray) {
        // Histogram of Rec.601 luma over non-background pixels; these are also the only pixels
        // changed below.
        val hist = IntArray(256)
        var n = 0
        for (i in pixels.indices) {
            if (bgMask[i]) continue
            val c = pixels[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val lum = (r * 299 + g * 587 + b * 114) / 1000
            hist[lum.coerceIn(0,255)]++
            n++
        }
        // Fewer than 64 subject pixels leaves the image untouched.
        if (n < 64) return
        val p1 = histPercentile(hist, n, 0.02f)
        val p99 = histPercentile(hist, n, 0.98f)
        val span = p99 - p1

        val scale: Float
        val offset: Float
        // Example: p1 30 and p99 230 give span 200, scale 1.26 (below 255/200 = 1.275) and offset
        // −36.3. Luma 30 then maps to 1.5 and luma 230 to 253.5.
        if (span > 24) {
            scale = minOf(1.26f, 255f / span)
            offset = (255f - span * scale) / 2f - p1 * scale
        } else {
            // 亮度区间已经很窄：不拉伸
            offset = 0f
            scale = 1f
        }

        for (i in pixels.indices) {
            if (bgMask[i]) continue
            val c = pixels[i]
            val r0 = (c shr 16) and 0xFF; val g0 = (c shr 8) and 0xFF; val b0 = c and 0xFF
            val lum = (r0 * 299 + g0 * 587 + b0 * 114) / 1000f
            // 1. 亮度拉伸
            val stretched = (lum * scale + offset).coerceIn(0f, 255f)
            // 2. 暗部提亮 + 对比
            val target = (((stretched + (1f - stretched / 255f) * 14f) / 255f - 0.5f) * 1.08f + 0.5f).coerceIn(0f, 1f) * 255f
            // r0+delta−target equals r0−lum, so each channel keeps its offset from the original
            // luma scaled by 1.14 around the new luma. Hue is preserved while saturation rises.
            val delta = target - lum
            // 3. 各通道平移到新亮度，并以新亮度为中心增饱和
            pixels[i] = (0xFF shl 24) or
                (((r0 + delta - target) * 1.14f + target).roundToInt().coerceIn(0, 255) shl 16) or
                (((g0 + delta - target) * 1.14f + target).roundToInt().coerceIn(0, 255) shl 8) or
                (target + (b0 + delta - target) * 1.14f).roundToInt().coerceIn(0, 255)
        }
    }

    // ─────────── 中值滤波 ───────────
    private fun median3(pixels: IntArray, w: Int, h: Int) {
        // Reads from a copy so that filtered values never feed into neighbouring windows.
        val tmp = pixels.copyOf()
        val r9 = IntArray(9); val g9 = IntArray(9); val b9 = IntArray(9)
        for (y in 0 until h) for (x in 0 until w) {
            var k = 0
            for (dy in -1..1) {
                // Edge pixels repeat the nearest row and column, so every window has 9 samples.
                val yy = (y + dy).coerceIn(0, h - 1)
                for (dx in -1..1) {
                    val xx = (x + dx).coerceIn(0, w - 1)
                    val c = tmp[yy * w + xx]
                    r9[k] = (c shr 16) and 0xFF; g9[k] = (c shr 8) and 0xFF; b9[k] = c and 0xFF
                    k++
                }
            }
            // Each channel is sorted separately, and index 4 is that channel's median. The output
            // colour may not appear anywhere in the window; alpha is forced to opaque.
            r9.sort(); g9.sort(); b9.sort()
            pixels[y * w + x] = (0xFF shl 24) or (r9[4] shl 16) or (g9[4] shl 8) or b9[4]
        }
    }

    // ─────────── sRGB → LAB（D65） ───────────
    internal fun rgbToLab(R:Int, G:Int, B:Int):DoubleArray {
        // Inputs are masked to 8 bits before the lookup, so out-of-range ints cannot index past
        // LIN.
        val r = LIN[R and 0xFF]
        val g = LIN[G and 0xFF]
        val b = LIN[B and 0xFF]
        // Linear RGB goes to XYZ with the sRGB D65 matrix, divided by the D65 white point so that
        // white gives f = 1 on each axis.
        val fx = labF((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047)
        val fy = labF(0.2126729 * r + 0.7151522 * g + 0.072175 * b)
        val fz = labF((r * 0.0193339 + g * 0.119192 + b * 0.9503041) / 1.08883)
        // For (255,255,255) this yields L close to 100 with a and b close to 0.
        return doubleArrayOf(116.0 * fy - 16.0, (fx - fy) * 500.0, (fy - fz) * 200.0)
    }

    /**
     * Cube root above the CIE threshold, linear segment below, keeping the curve continuous near
     * black.
     */
    private fun labF(t: Double): Double =
        if (t > 0.008856) t.pow(1.0 / 3.0) else t * 7.787 + 16.0 / 116.0

    /** 按色号索引重新统计每种颜色的用量 */
    fun recount(cells: IntArray, colorCount: Int): IntArray {
        // Returns one count per colour index; EMPTY and any value outside 0 until colorCount are
        // ignored.
        val a = IntArray(colorCount)
        for (v in cells) if (v in 0 until colorCount) a[v]++
        return a
    }

    /**
     * 裁掉四边纯色背景
     *
     * 四边边带颜色足够均匀、且与主体亮度差别明显时，把大部分被该背景色覆盖的格子置空，
     * 然后重新统计并渲染图纸页（标题按出图所用的色卡 palette）；不满足条件时原样返回。
     */
    fun trimUniformBackground(src: Bitmap, p: BeadPattern, showCodes: Boolean = true, palette: List<BeadColor>): BeadPattern {
        // Rebuilds the pixel view at p's grid size, then blanks cells dominated by a uniform
        // border colour. Any failed check returns p itself unchanged.
        val cols = p.cols; val rows = p.rows
        // Grids under 8 cells on a side are returned as is.
        if (cols < 8 || rows < 8) return p
        val outW = cols * BLOCK; val outH = rows * BLOCK
        // Uses the same scaling rule as build, then the median filter, but no tone adjustment, so
        // colours are compared as filtered source colours.
        val scaled = if (src.width <= cols * 3 * BLOCK && src.height <= rows * 3 * BLOCK) {
            Bitmap.createScaledBitmap(src, outW, outH, true)
        } else {
            val mid = Bitmap.createScaledBitmap(src, cols * 2 * BLOCK, rows * 2 * BLOCK, true)
            Bitmap.createScaledBitmap(mid, outW, outH, true)
        }
        val pixels = IntArray(outW * outH)
        scaled.getPixels(pixels, 0, outW, 0, 0, outW, outH)
        median3(pixels, outW, outH)

        // 1) 取四边向内 2% 处的一圈像素求背景平均色
        val band = max(1, (min(outW, outH) * 0.02f).toInt())
        var r0 = 0.0; var g0 = 0.0; var b0 = 0.0; var n0 = 0
        fun sample(idx: Int) { val c = pixels[idx]; r0 += (c shr 16) and 0xFF; g0 += (c shr 8) and 0xFF; b0 += c and 0xFF; n0++ }
        for (x in band until outW-band) { sample(band*outW+x); sample((outH-1-band)*outW+x) }
        for (y in band until outH-band) { sample(y*outW+band); sample(y*outW+outW-1-band) }
        // Fewer than 32 ring samples is treated as too little evidence.
        if (n0 < 32) return p
        val avR = r0/n0; val avG = g0/n0; val avB = b0/n0
        // 标准差过大说明不是纯色边框
        var vr0 = 0.0; var vg0 = 0.0; var vb0 = 0.0
        fun dev(idx: Int) {
            val c = pixels[idx]
            val dr = ((c shr 16) and 0xFF) - avR
            val dg = ((c shr 8) and 0xFF) - avG
            val db = (c and 0xFF) - avB
            vr0 += dr * dr
            vg0 += dg * dg
            vb0 += db * db
        }
        for (x in band until outW-band) { dev(band*outW+x); dev((outH-1-band)*outW+x) }
        for (y in band until outH-band) { dev(y*outW+band); dev(y*outW+outW-1-band) }
        // Largest per-channel standard deviation over the ring. Above 12 the border is not uniform
        // enough.
        val sdev = max(sqrt(vr0/n0), max(sqrt(vg0/n0), sqrt(vb0/n0)))
        if (sdev > 12.0) return p

        // 2) 与背景色逐通道差不超过 20 的像素视为背景
        val mean = 0.299*avR + 0.587*avG + 0.114*avB
        val bgSafe = BooleanArray(outW * outH)
        for (i in pixels.indices) {
            val c = pixels[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            // Largest channel difference from the ring average; 20 or less counts as background.
            val d = max(abs(r - avR), max(abs(g - avG), abs(b - avB)))
            if (d <= 20.0) bgSafe[i] = true
        }
        var safeN = 0; for (i in pixels.indices) if (bgSafe[i]) safeN++
        val safeRatio = safeN.toFloat() / pixels.size
        // Background must cover 25% to 98.5% of all pixels.
        if (safeRatio < 0.25f || safeRatio > 0.985f) return p
        // 主体亮度中位数与背景亮度接近时不裁
        val hist = IntArray(256); var histN = 0
        // The luma histogram covers only non-background pixels inside the band. hist bins are
        // luma×1000 divided by 1000, so they share the 0..255 scale of mean.
        for (y in band until outH-band) for (x in band until outW-band) {
            val idx = y*outW+x; if (bgSafe[idx]) continue
            val c = pixels[idx]
            val lum = ((c shr 16) and 0xFF)*299 + ((c shr 8) and 0xFF)*587 + (c and 0xFF)*114
            hist[lum/1000]++; histN++
        }
        if (histN < 64) return p
        // Skips when the subject's median luma is within 45 of the background luma, since the two
        // cannot be told apart reliably.
        if (abs(mean - histPercentile(hist, histN, 0.5f)) < 45.0) return p

        // 3) 背景像素占 72% 以上的格子置空
        val cells = p.cells.copyOf()
        var blanked = 0
        for (y in 0 until rows) for (x in 0 until cols) {
            var inBg = 0
            for (dy in 0 until BLOCK) {
                val base = (y*BLOCK+dy)*outW + x*BLOCK
                for (dx in 0 until BLOCK) if (bgSafe[base+dx]) inBg++
            }
            // A cell is emptied at 72% or more background pixels, that is 47 or more of 64.
            if (inBg / 64f >= 0.72f) {
                val i = y*cols+x
                if (cells[i] != EMPTY) blanked++
                cells[i] = EMPTY
            }
        }
        // Returns p when nothing changed or when over 92% of the grid would be blanked.
        if (blanked == 0 || blanked.toFloat() / (cols*rows) > 0.92f) return p

        // 4) 重新统计并去掉不再使用的颜色
        val nc = p.colors.size
        val cnt = IntArray(nc)
        for (v in cells) if (v in 0 until nc) cnt[v]++
        val keepIdx = p.colors.indices.filter { cnt[it] > 0 }
        if (keepIdx.isEmpty()) return p
        val remap = IntArray(nc) { -1 }
        val newColors = ArrayList<BeadColor>(keepIdx.size)
        val newCnt = IntArray(keepIdx.size)
        keepIdx.forEachIndexed { k, old -> remap[old] = k; newColors.add(p.colors[old]); newCnt[k] = cnt[old] }
        // Old indices are remapped so the new cells index newColors densely.
        val newCells = IntArray(cells.size) { i -> val v = cells[i]; if (v < 0) EMPTY else remap[v] }

        val title = paletteTitle(palette)
        val sheet = renderSheet(cols, rows, newCells, newColors, newCnt, showCodes, title)
        // noiseRatio and meanErr are carried over from p, not recomputed.
        return BeadPattern(cols, rows, newCells, newColors, newCnt, sheet, p.noiseRatio, p.meanErr)
    }

    /**
     * Public entry to the chart renderer for an already-built grid; cells index colors, and counts
     * runs parallel to colors.
     */
    fun renderSheet(
        cols: Int,
        rows: Int,
        cells: IntArray,
        colors: List<BeadColor>,
        counts: IntArray,
        showCodes: Boolean = true,
        paletteLabel: String = "MARD 221 色号"
    ): Bitmap = renderChart(cols, rows, cells, colors, counts, showCodes, paletteLabel)

    /**
     * Plain preview at cellPx pixels per bead, with no header, numbers or legend.
     */
    fun renderPlain(cols: Int, rows: Int, cells: IntArray, colors: List<BeadColor>, cellPx:Int=16): Bitmap {
        val px = cellPx
        // coerceAtLeast(1) keeps bitmap creation valid for a 0-cell dimension.
        val outW=(cols*px).coerceAtLeast(1); val outH=(rows*px).coerceAtLeast(1)
        val bmp=Bitmap.createBitmap(outW,outH,Bitmap.Config.ARGB_8888)
        val c=Canvas(bmp); c.drawColor(Color.WHITE)
        val p=Paint(); p.style=Paint.Style.FILL
        val gp=Paint(); gp.style=Paint.Style.STROKE; gp.color=Color.argb(120,90,72,84); gp.strokeWidth=1f
        for(y in 0 until rows) for(x in 0 until cols){
            val v=cells[y*cols+x]
            // Empty cells get a pale fill and a fainter outline.
            if(v==EMPTY){
                p.color=Color.rgb(248,244,246)
                c.drawRect(x*px.toFloat(),y*px.toFloat(),(x+1)*px.toFloat(),(y+1)*px.toFloat(),p)
                gp.color=Color.argb(50,150,130,140)
                c.drawRect(x*px.toFloat(),y*px.toFloat(),(x+1.0f)*px,(y+1.0f)*px,gp)
                // Restores the default outline colour after an empty cell. Coloured cells set
                // their own outline colour each time anyway.
                gp.color=Color.argb(120,90,72,84)
            } else {
                val col=colors[v]; p.color=Color.rgb(col.r,col.g,col.b)
                c.drawRect(x*px.toFloat(),y*px.toFloat(),(x+1)*px.toFloat(),(y+1)*px.toFloat(),p)
                gp.color=Color.argb(70,60,44,52)
                c.drawRect(x*px.toFloat(),y*px.toFloat(),(x+1.0f)*px,(y+1.0f)*px,gp)
            }
        }
        return bmp
    }

    /**
     * Lays out the page top to bottom: header, top tick row, grid, bottom tick row, legend and
     * footer. All sizes derive from the cell size c.
     */
    private fun renderChart(
        cols: Int, rows: Int,
        cells: IntArray, colors: List<BeadColor>, counts: IntArray,
        drawCodes: Boolean, title: String
    ): Bitmap {
        // Example: 40×30 cells gives c = 50 and a 2000×1500 grid.
        val c = cellSizeFor(max(cols, rows))
        val gridW = cols*c; val gridH = rows*c
        // pad is the side margin. SW is the gap above and below the grid for tick labels, and also
        // the offset of each legend count label.
        val pad=c*2f; val SW=c*1.25f
        val sw=c*1.0f; val titleSize=c*1.90f; val cw=sw+titleSize
        // Legend slots per row fit the grid width, with at least 4. Example: gridW 2000 and cw 145
        // give 13 per row, so 20 colours need 2 rows.
        val perRow=max(4,(gridW/cw).toInt()); val sr=(colors.size+perRow-1)/perRow
        val swH=sw+pad
        // 顶部头部
        val headH=c*4.0f
        val topBase=headH+SW      // 网格起点
        val bottomGrid=topBase+gridH
        val legY=bottomGrid+SW
        val legH=sw+sr*swH+c*0.60f
        val footH=c*1.40f
        // Example: 40×30 cells with 20 colours gives a 2200×2275 page.
        val totalW=(pad*2+gridW).toInt(); val totalH=(legY+legH+footH).toInt()

        val bmp=Bitmap.createBitmap(totalW,totalH.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val cv=Canvas(bmp); cv.drawColor(Color.WHITE)
        val cx=totalW/2f

        // 顶部
        val pt=Paint(Paint.ANTI_ALIAS_FLAG); pt.color=Color.rgb(233,90,133)
        pt.textSize=titleSize; pt.typeface=Typeface.DEFAULT_BOLD; pt.textAlign=Paint.Align.CENTER
        cv.drawText("爱拼豆",cx,c*2.30f,pt)
        val ps=Paint(Paint.ANTI_ALIAS_FLAG); ps.color=Color.rgb(150,120,132); ps.textSize=c*0.62f; ps.textAlign=Paint.Align.CENTER
        // Header line: palette label, grid size, colour count and total bead count from counts.
        cv.drawText(String.format(Locale.US,"%s · %d×%d 钉 · 共 %d 色 · 共 %d 颗豆", title,cols,rows,colors.size,counts.sum()),cx,c*3.30f,ps)
        // 网格
        val fp=Paint(); fp.style=Paint.Style.FILL
        val op=Paint(); op.style=Paint.Style.STROKE; op.color=Color.argb(105,56,40,48); op.strokeWidth=1f
        for(y in 0 until rows) for(x in 0 until cols){
            val v=cells[y*cols+x]; if(v==EMPTY) continue
            val col=colors[v]
            fp.color=Color.rgb(col.r,col.g,col.b)
            val x0=pad+x*c; val y0=topBase+y*c
            // Fill, then outline, for each non-empty cell; empty cells stay white.
            cv.drawRect(x0,y0,x0+c,y0+c,fp); cv.drawRect(x0,y0,x0+c,y0+c,op)
        }
        // 网线：白色细线 → 每 5 格粉线 → 每 10 格深粉粗线
        val thin=Paint(Paint.ANTI_ALIAS_FLAG).apply{style=Paint.Style.STROKE; color=Color.argb(80,255,143,177); strokeWidth=0.8f}
        val mid=Paint(Paint.ANTI_ALIAS_FLAG).apply{style=Paint.Style.STROKE; color=Color.argb(150,255,143,177); strokeWidth=1.3f}
        val bold=Paint(Paint.ANTI_ALIAS_FLAG).apply{style=Paint.Style.STROKE; color=Color.argb(225,236,108,148); strokeWidth=2.2f}
        val gridLinePaint=Paint().apply{style=Paint.Style.STROKE; color=Color.WHITE; strokeWidth=1.2f}
        // White lines are drawn first on every boundary. The 5-cell and 10-cell lines are drawn
        // over them afterwards.
        for(x in 0..cols) cv.drawLine(pad+x*c,topBase,pad+x*c,bottomGrid,gridLinePaint)
        for(y in 0..rows) cv.drawLine(pad,topBase+y*c,pad+gridW,topBase+y*c,gridLinePaint)
        // Every 10th line uses the bold paint and the other multiples of 5 use the medium one;
        // numbering starts at 0, so the first boundary is always bold.
        for(x in 0..cols step 5) cv.drawLine(pad+x*c,topBase,pad+x*c,bottomGrid,if(x%10==0) bold else mid)
        for(y in 0..rows step 5) cv.drawLine(pad,topBase+y*c,pad+gridW,topBase+y*c,if(y%10==0) bold else mid)
        // 格内色号：浅色格用深字，深色格用白字，过宽时横向压缩
        if(drawCodes){
            val tp=Paint(Paint.ANTI_ALIAS_FLAG); tp.typeface=Typeface.DEFAULT_BOLD; tp.textAlign=Paint.Align.CENTER
            val codeWMax = c*0.86f
            for(y in 0 until rows) for(x in 0 until cols){
                val v=cells[y*cols+x]; if(v==EMPTY) continue
                val col=colors[v]
                // Codes of three or more characters use a smaller font.
                tp.textSize=if(col.code.length>=3) c*0.36f else c*0.46f
                val lum=(col.r*0.299f+col.g*0.587f+col.b*0.114f)/255f
                // Cells with normalised luma above 0.6 get dark text with a light shadow; darker
                // cells get white text with a dark shadow.
                val textC=if(lum>0.6f) Color.rgb(44,32,38) else Color.WHITE
                tp.color=textC
                tp.setShadowLayer(c*0.07f, 0f, c*0.03f, if(lum>0.6f) Color.argb(200,255,255,255) else Color.argb(170,24,16,20))
                val pw = tp.measureText(col.code)
                // Squeezes the text horizontally to fit 86% of the cell, but never below 62% of
                // its normal width.
                tp.textScaleX = if(pw > codeWMax) (codeWMax / pw).coerceAtLeast(0.62f) else 1f
                val tx=pad+x*c+c/2f; val ty=topBase+y*c+c/2f
                // Shifting the baseline by 0.34 of the text size roughly centres the glyphs
                // vertically in the cell.
                cv.drawText(col.code, tx, ty+tp.textSize*0.34f, tp)
            }
            // Resets the squeeze so the paint holds no per-cell state after the loop.
            tp.textScaleX = 1f
        }
        // 刻度（每 5 格）
        val nt=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=Color.rgb(196,138,160); textSize=(c*0.56f).coerceAtLeast(12f); typeface=Typeface.DEFAULT_BOLD; textAlign=Paint.Align.CENTER}
        // Column numbers at every 5th boundary, placed above and below the grid; row numbers are
        // right-aligned on the left and left-aligned on the right.
        for(x in 0..cols step 5){
            val kx=pad+x*c
            cv.drawText("$x",kx,topBase-c*0.35f,nt)
            cv.drawText("$x",kx,bottomGrid+c*0.95f,nt)
        }
        val ntR=Paint(nt).apply{textAlign=Paint.Align.RIGHT}; val ntL=Paint(nt).apply{textAlign=Paint.Align.LEFT}
        for(y in 0..rows step 5){
            val ky=topBase+y*c+c*0.34f
            cv.drawText("$y",pad-c*0.35f,ky,ntR); cv.drawText("$y",pad+gridW+c*0.35f,ky,ntL)
        }
        // 色号图示
        val legTitleY=legY+c*0.60f
        val lt=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=Color.rgb(120,92,104); textSize=(c*0.62f).coerceAtLeast(13f); typeface=Typeface.DEFAULT_BOLD}
        cv.drawText("色号图示（按用量从多到少）",pad,legTitleY,lt)
        val nC=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=Color.rgb(70,52,60); textSize=(c*0.50f).coerceAtLeast(12f); typeface=Typeface.DEFAULT_BOLD; textAlign=Paint.Align.CENTER}
        val nQ=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=Color.rgb(130,104,114); textSize=(c*0.40f).coerceAtLeast(11f); textAlign=Paint.Align.CENTER}
        val sEd=Paint(Paint.ANTI_ALIAS_FLAG).apply{style=Paint.Style.STROKE; color=Color.argb(200,110,92,102); strokeWidth=1.2f}
        val legTop=legTitleY+c*0.75f
        // Legend order follows colors, so counts[idx] is shown under the matching swatch.
        colors.forEachIndexed{ idx,col ->
            val ci=idx%perRow; val ri=idx/perRow
            val sx=ci*cw+pad
            val sy=ri*swH+legTop
            fp.color=Color.rgb(col.r,col.g,col.b)
            cv.drawRect(sx,sy,sx+sw,sy+sw,fp); cv.drawRect(sx,sy,sx+sw,sy+sw,sEd)
            cv.drawText(col.code,sx+sw/2f,sy+sw+c*0.62f,nC)
            cv.drawText("${counts[idx]} 颗",sx+sw/2f,sy+sw+SW,nQ)
        }
        // 底
        val footPaint=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=Color.rgb(198,158,174); textSize=(c*0.50f).coerceAtLeast(12f); textAlign=Paint.Align.CENTER}
        // The footer is anchored to the page bottom, so it moves with the legend height.
        cv.drawText("爱拼豆 · Q版拼豆图纸 · 格子里写的就是色号", cx, totalH-c*0.55f, footPaint)
        return bmp
    }

    /**
     * Larger grids get smaller cells. Example: 104 cells on the long side use 30 px, giving a grid
     * 3120 px wide.
     */
    private fun cellSizeFor(maxSide:Int):Int=when{
        maxSide <= 48  -> 50
        maxSide <= 64  -> 44
        maxSide <= 84  -> 36
        else            -> 30
    }
}
