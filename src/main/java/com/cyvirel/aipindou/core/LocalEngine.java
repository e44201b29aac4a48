/*
 * Turns a decoded bitmap into a grid of palette indices and a rendered bead sheet. build sizes the
 * grid from the aspect ratio and computes a background mask on a small copy. It then resamples the
 * image to 8×8 pixels per cell, median-filters it, adjusts tone and saturation of foreground and
 * background separately, and lets every pixel vote for a colour through a 32×32×32 nearest-colour
 * table. The cell grid is then cleaned, recounted and reduced to a colour limit, and finish
 * compacts the palette and renders. Both lookup tables are cached in static fields keyed by the
 * palette list's identity, so repeat calls with the same list reuse them.
 */
package com.cyvirel.aipindou.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地离线图纸引擎：
 * 抠底 → 中值平滑 → 前景色调调整与提饱和、背景降饱和提亮 →
 * 逐格(8×8 真像素)按像素查表投票选色号 → 去孤点 → 众数平滑 →
 * 罕用色合并减色（或减至用户指定色数）→ 渲染图纸。
 */
public final class LocalEngine {

    /**
     * Shared instance; the constructor is private, so callers go through this field.
     */
    public static final LocalEngine INSTANCE = new LocalEngine();

    /**
     * Long side, in pixels, of the downscaled copy used only for background detection; the short
     * side is scaled to match, with a floor of 24.
     */
    private static final int ANALYSIS_SIZE = 224;

    // 抠底阈值
    private static final double BG_MAX_LIGHTNESS = 78;
    /**
     * Radius used in makeBackgroundMask's weighted Lab distance: a pixel is a candidate when its
     * squared distance to a background centroid is below 15², that is 225.
     */
    private static final double BG_DELTA_E = 15;

    private LocalEngine() {
    }

    /**
     * @param bitmap 已解码的图片
     * @param maxBeads 宽和高的最大颗数（8～104）
     * @param colorLimit 颜色数，传 0 或负数表示自动
     */
    public BeadPattern build(Bitmap bitmap, int maxBeads, int colorLimit,
                             boolean background, boolean showCodes, List<BeadColor> palette, int colorCount,
                             float colorScale, boolean photoTone) {
        // An empty palette would leave the vote arrays with no slots and nothing to index, so it
        // is rejected before any pixel work.
        if (palette == null || palette.size() == 0) {
            throw new IllegalStateException("色卡未加载");
        }
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        if (srcW <= 0 || srcH <= 0) {
            throw new IllegalStateException("图片读取失败，请换一张试试");
        }
        // BeadEngine.MAX_BEADS is the upper bound; the error text gives 104 as that bound.
        if (maxBeads < 8 || maxBeads > BeadEngine.MAX_BEADS) {
            throw new IllegalStateException("图纸边长需要在 8～104 钉之间");
        }

        int cols;
        int rows;
        // The long side gets maxBeads cells and the short side keeps the aspect ratio, never below
        // 8. Example: 400×300 with maxBeads 52 gives cols 52 and rows round(52·300/400) = 39.
        if (srcW >= srcH) {
            cols = maxBeads;
            rows = clamp(Math.round((float) maxBeads * srcH / srcW), 8, maxBeads);
        } else {
            cols = clamp(Math.round((float) maxBeads * srcW / srcH), 8, maxBeads);
            rows = maxBeads;
        }

        // 中间图为格数的 8 倍（cols*8 × rows*8），每个格子占中间图 8×8 个真实像素，用于后续按格取色。
        int medW = cols * 8;
        int medH = rows * 8;

        // 抠底掩码：在小图上做一次，再按比例映射到中间分辨率，不逐像素再跑区域生长
        int maskW;
        int maskH;
        // Same long-side rule as the grid. A 400×300 source gives a 224×168 mask image, because
        // round(300·224/400) = 168.
        if (srcW >= srcH) {
            maskW = ANALYSIS_SIZE;
            maskH = Math.max(24, Math.round(srcH * (float) ANALYSIS_SIZE / srcW));
        } else {
            maskH = ANALYSIS_SIZE;
            maskW = Math.max(24, Math.round(srcW * (float) ANALYSIS_SIZE / srcH));
        }
        Bitmap maskSrc = Bitmap.createScaledBitmap(bitmap, maskW, maskH, true);
        int[] maskPixels = new int[maskW * maskH];
        maskSrc.getPixels(maskPixels, 0, maskW, 0, 0, maskW, maskH);
        // With background removal off, the mask is all false, so every pixel takes the foreground
        // path below.
        boolean[] bgMaskLoRes = background ? makeBackgroundMask(maskPixels, maskW, maskH) : new boolean[maskW * maskH];

        // 缩放到可用于查表取色的中间分辨率
        // 原图过大时先缩到格数的 16 倍，再缩到中间分辨率。
        Bitmap preSource = bitmap;
        // The source is pre-shrunk only when it is more than 24 times the grid on either side. It
        // first goes to 16 pixels per cell and then to 8. Example: a 4000×3000 source with a 52×39
        // grid is over 1248 wide, so it becomes 832×624 and then 416×312.
        if (srcW > cols * 24 || srcH > rows * 24) {
            preSource = Bitmap.createScaledBitmap(bitmap, cols * 16, rows * 16, true);
        }
        Bitmap medium = Bitmap.createScaledBitmap(preSource, medW, medH, true);
        int[] medPixels = new int[medW * medH];
        medium.getPixels(medPixels, 0, medW, 0, 0, medW, medH);

        // 中值平滑去散点噪
        median3(medPixels, medW, medH);

        // 把抠底掩码从小图映射到中间分辨率
        boolean[] bgMask = new boolean[medW * medH];
        // Nearest-neighbour mapping: each medium pixel looks up the mask pixel at the proportional
        // position. The min() keeps the index inside the mask when the integer division lands on
        // its last row or column.
        for (int my = 0; my < medH; my++) {
            int sy = Math.min(maskH - 1, my * maskH / medH);
            for (int mx = 0; mx < medW; mx++) {
                int sx = Math.min(maskW - 1, mx * maskW / medW);
                if (bgMaskLoRes[sy * maskW + sx]) {
                    bgMask[my * medW + mx] = true;
                }
            }
        }

        // 前景：色调调整后再围绕均值提饱和。
        toneAdjust(medPixels, bgMask);
        // Each foreground channel is pushed away from the pixel's own RGB mean by 1.18. Example:
        // (200,100,60) has mean 120 and becomes (214,96,49). Grey pixels, where all three channels
        // are equal, do not change.
        for (int i = 0; i < medPixels.length; i++) {
            if (bgMask[i]) continue;
            int p = medPixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            float mean = (r + g + b) / 3f;
            float subjectSaturation = 1.18f;
            int fr = clamp(Math.round(mean + (r - mean) * subjectSaturation));
            int fg = clamp(Math.round(mean + (g - mean) * subjectSaturation));
            int fb = clamp(Math.round(mean + (b - mean) * subjectSaturation));
            medPixels[i] = 0xFF000000 | (fr << 16) | (fg << 8) | fb;
        }

        // 背景：先略降饱和，再向浅色压缩并略偏暖。
        for (int i = 0; i < medPixels.length; i++) {
            if (!bgMask[i]) continue;
            int p = medPixels[i];
            int rr = (p >> 16) & 0xff;
            int gg = (p >> 8) & 0xff;
            int bb = p & 0xff;
            float lum = 0.299f * rr + 0.587f * gg + 0.114f * bb;
            rr = Math.round(lum + (rr - lum) * 0.92f);
            gg = Math.round(lum + (gg - lum) * 0.92f);
            bb = Math.round(lum + (bb - lum) * 0.92f);
            rr = Math.round(rr * 0.95f + 12.5f);
            gg = Math.round(gg * 0.95f + 12.400001f);
            bb = Math.round(bb * 0.95f + 12.2f);
            medPixels[i] = 0xFF000000 | (clamp(rr) << 16) | (clamp(gg) << 8) | clamp(bb);
        }

        // 量化查找表：RGB 各取高 5 位，直接索引到最近色号。
        int[] lut = lut(palette);
        int[] neutralLut = neutralLut(palette);
        // Returns -1 when no entry has code H2. In that case mergeColors protects no entry.
        int iH2 = indexOfCode(palette, "H2");

        // 逐格采样：每格对应中间图 8×8 个真实像素，逐像素查表投票，取票数最多的色号；
        // 偏亮且低彩的像素改用中性色表。
        int[] cellIdx = new int[cols * rows];
        int[] usage = new int[palette.size()];
        for (int cy = 0; cy < rows; cy++) {
            for (int cx = 0; cx < cols; cx++) {
                int[] votes = new int[palette.size()];
                for (int py = 0; py < 8; py++) {
                    int rowStart = (cy * 8 + py) * medW + cx * 8;
                    for (int px = 0; px < 8; px++) {
                        int p = medPixels[rowStart + px];
                        int r = (p >> 16) & 0xff;
                        int g = (p >> 8) & 0xff;
                        int b = p & 0xff;
                        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
                        // Packs the top five bits of each channel. Example: (200,100,60) gives
                        // 25<<10 | 12<<5 | 7 = 25991.
                        int key = (r >> 3 << 10) | (g >> 3 << 5) | (b >> 3);
                        int best;
                        // Bright pixels (luma above 170) with low spread (max − min below 48) are
                        // matched only against the neutral subset. This keeps pale areas from
                        // picking up a strongly tinted colour.
                        if (r * 0.299f + g * 0.587f + b * 0.114f > 170f && mx - mn < 48) best = neutralLut[key];
                        else best = lut[key];
                        votes[best]++;
                    }
                }
                // Ties go to the lowest palette index, because argmax only replaces on a strictly
                // greater count.
                int chosen = argmax(votes);
                cellIdx[cy * cols + cx] = chosen;
                // usage is built here but replaced by recount below, since the cleanup passes
                // rewrite cells.
                usage[chosen]++;
            }
        }

        // 清理
        removeSpecks(cellIdx, cols, rows);
        smooth(cellIdx, cols, rows);
        // 去孤点和平滑会改格子的色号，合并前按格子重新计用量
        usage = BeadEngine.INSTANCE.recount(cellIdx, usage.length);
        // With no explicit limit, the colour count grows with grid size: maxBeads 52 at scale 1
        // gives round(25.2) = 25. Explicit or automatic, the limit is clamped to 10–34.
        mergeColors(cellIdx, usage, palette,
                clamp(colorLimit > 0 ? colorLimit : Math.round((maxBeads * 0.1f + 20f) * colorScale), 10, 34), iH2);
        return finish(cellIdx, usage, palette, cols, rows, showCodes);
    }

    /** 按用量重排实际用到的色号，并渲染图纸。 */
    private BeadPattern finish(int[] cellIdx, int[] usage, List<BeadColor> palette, int cols, int rows, boolean showCodes) {
        // After this method, palette indices are replaced by positions in a compact palette
        // holding only the colours in use, with the most used colour at index 0.
        int n = usage.length;
        // 只保留实际用到的色号，按用量从多到少排序
        List<Integer> used = new ArrayList<>();
        for (int i = 0; i < n; i++) if (usage[i] > 0) used.add(i);
        // Descending by usage; List.sort is stable, so equal counts keep ascending palette order.
        used.sort((a, b) -> Integer.compare(usage[b], usage[a]));
        int[] remap = new int[n];
        Arrays.fill(remap, -1);
        List<BeadColor> usedPalette = new ArrayList<>();
        int[] usedUsage = new int[used.size()];
        for (int i = 0; i < used.size(); i++) {
            // remap maps an original index to its compact position. Unused entries stay -1, but
            // every cell holds a used index, so no -1 reaches finalIdx.
            remap[used.get(i)] = i;
            usedPalette.add(palette.get(used.get(i)));
            usedUsage[i] = usage[used.get(i)];
        }
        int[] finalIdx = new int[cellIdx.length];
        for (int i = 0; i < cellIdx.length; i++) finalIdx[i] = remap[cellIdx[i]];

        // The subtitle is picked from palette size alone: 280 or more entries selects the larger
        // set's label.
        String subtitle = palette.size() >= 280 ? "MARD 291 色号" : "MARD 221 色号";
        Bitmap preview = BeadEngine.INSTANCE.renderSheet(
                cols, rows, finalIdx, usedPalette, usedUsage, showCodes, subtitle);
        return new BeadPattern(cols, rows, finalIdx, usedPalette, usedUsage, preview, 0.06f, 8);
    }

    /**
     * Returns the first index holding the maximum count, and 0 for an all-zero array.
     */
    private static int argmax(int[] counts) {
        int best = 0;
        for (int i = 1; i < counts.length; i++) if (counts[i] > counts[best]) best = i;
        return best;
    }

    /** 孤立格（八邻无同色）改成最频邻色。 */
    private static void removeSpecks(int[] idx, int cols, int rows) {
        // Decisions read the untouched idx while changes go into a copy, so one cell's replacement
        // cannot affect its neighbours' decisions in the same pass. Border cells are never changed
        // because the loops start at 1 and stop one short of the edge.
        int[] next = idx.clone();
        for (int y = 1; y < rows - 1; y++) {
            for (int x = 1; x < cols - 1; x++) {
                int i = y * cols + x, cur = idx[i];
                int[] nb = new int[8];
                int n = 0, same = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        int v = idx[(y + dy) * cols + (x + dx)];
                        nb[n++] = v;
                        if (v == cur) same++;
                    }
                }
                // Fires only when none of the 8 neighbours shares the cell's colour. The most
                // frequent neighbour wins, and ties go to the lower index.
                if (same == 0) next[i] = argmax(countsOf(nb));
            }
        }
        System.arraycopy(next, 0, idx, 0, idx.length);
    }

    private static int[] countsOf(int[] values) {
        // Counts are held in a fixed 512-slot array indexed directly by palette index; negative
        // values are skipped.
        int[] c = new int[512];
        for (int v : values) if (v >= 0) c[v]++;
        return c;
    }

    /** 错乱度极高（八邻里仅 ≤1 个同色）时改为邻域众数，消除锋利散点。 */
    private static void smooth(int[] idx, int cols, int rows) {
        int[] next = idx.clone();
        int[] counts = new int[512];
        for (int y = 1; y < rows - 1; y++) {
            for (int x = 1; x < cols - 1; x++) {
                int i = y * cols + x, cur = idx[i];
                Arrays.fill(counts, 0);
                int same = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        int v = idx[(y + dy) * cols + (x + dx)];
                        counts[v]++;
                        if (v == cur) same++;
                    }
                }
                if (same <= 1) {
                    int best = 0;
                    // Ties resolve to the lowest index. The result need not differ from cur: a
                    // cell matching exactly one neighbour can keep its colour if that colour is
                    // still the majority.
                    for (int k = 0; k < counts.length; k++) if (counts[k] > counts[best]) best = k;
                    next[i] = best;
                }
            }
        }
        System.arraycopy(next, 0, idx, 0, idx.length);
    }

    /** 罕用色合并：图纸非空色保持在上限内。 */
    private static void mergeColors(int[] idx, int[] counts, List<BeadColor> palette, int maxColors, int pinnedIndex) {
        int unique = 0;
        for (int c : counts) if (c > 0) unique++;
        // Example: 27 colours in use with a limit of 25 runs two rounds. Each round relabels the
        // rarest colour's cells and adds its count to the target.
        while (unique > maxColors) {
            int minI = -1, minV = Integer.MAX_VALUE;
            for (int i = 0; i < counts.length; i++) {
                // H2 既不被合并，也不作为合并目标
                if (i == pinnedIndex) continue;
                // A strict less-than means that, among equally rare colours, the lowest index is
                // merged first.
                if (counts[i] > 0 && counts[i] < minV) { minV = counts[i]; minI = i; }
            }
            // No candidate means only the pinned colour remains in use, so nothing can be merged.
            if (minI < 0) break;
            double[] rgb = palette.get(minI).getLab();
            int best = -1;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < counts.length; i++) {
                if (i == minI || i == pinnedIndex || counts[i] == 0) continue;
                double[] o = palette.get(i).getLab();
                double dL = rgb[0] - o[0], dA = rgb[1] - o[1], dB = rgb[2] - o[2];
                // Uses the same weighting as labDist2, where a lightness difference costs 2.4
                // times as much as a chroma difference.
                double d = 2.4 * dL * dL + dA * dA + dB * dB;
                if (d < bestD) { bestD = d; best = i; }
            }
            // No target means the rarest colour is the only non-pinned colour left in use.
            if (best < 0) break;
            for (int i = 0; i < idx.length; i++) if (idx[i] == minI) idx[i] = best;
            counts[best] += counts[minI];
            counts[minI] = 0;
            unique--;
        }
    }

    /** 核心选色：RGB → 5bit 分桶 Lab 最近色号量化表。 */
    private static int[] lut(List<BeadColor> palette) {
        // The cache is checked by reference equality, so a different list with the same contents
        // triggers a rebuild.
        if (sLut != null && sLutPalette == palette) return sLut;
        int n = palette.size();
        double[][] labs = new double[n][];
        for (int i = 0; i < n; i++) labs[i] = palette.get(i).getLab();
        int[] table = new int[32 * 32 * 32];
        for (int rb = 0; rb < 32; rb++) {
            // Each 5-bit bucket is represented by its centre: bucket rb covers the values rb·8 to
            // rb·8+7, and rb·8+4 sits in the middle.
            int r = rb * 8 + 4;
            for (int gb = 0; gb < 32; gb++) {
                int g = gb * 8 + 4;
                for (int bb = 0; bb < 32; bb++) {
                    int b = bb * 8 + 4;
                    double[] lab = rgbToLab(r, g, b);
                    double bestD = Double.MAX_VALUE;
                    int bestI = 0;
                    for (int i = 0; i < n; i++) {
                        double d = labDist2(lab, labs[i]);
                        // Strict less-than means that, when distances tie, the earlier palette
                        // entry is chosen.
                        if (d < bestD) { bestD = d; bestI = i; }
                    }
                    // The index layout matches the key built in build: red takes bits 10–14, green
                    // bits 5–9, blue bits 0–4.
                    table[(rb << 10) | (gb << 5) | bb] = bestI;
                }
            }
        }
        sLut = table;
        sLutPalette = palette;
        return table;
    }

    // 低彩浅色子集的量化表缓存。
    private static List<BeadColor> sNeutralPalette;
    private static int[] sNeutralLut;
    private static int[] sNeutralIdx;

    /** 挑出低彩、不太暗且色相偏暖或近灰的色号建小量化表；可选色不足 4 个时退回完整量化表。 */
    private static int[] neutralLut(List<BeadColor> palette) {
        if (sNeutralLut != null && sNeutralPalette == palette) return sNeutralLut;
        List<Integer> sub = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            BeadColor c = palette.get(i);
            int mx = Math.max(c.getR(), Math.max(c.getG(), c.getB()));
            int mn = Math.min(c.getR(), Math.min(c.getG(), c.getB()));
            double luma = c.getR() * 0.299 + c.getG() * 0.587 + c.getB() * 0.114;
            double c2 = mx - mn;
            double h = 0;
            if (c2 > 0) {
                // When red is largest, the modulo can return a negative value; the check after the
                // multiply wraps it into 0–360°.
                if (mx == c.getR()) h = ((c.getG() - c.getB()) / c2) % 6;
                else if (mx == c.getG()) h = (c.getB() - c.getR()) / c2 + 2;
                else h = (c.getR() - c.getG()) / c2 + 4;
                h *= 60;
                if (h < 0) h += 360;
            }
            boolean bad = c2 > 50 || luma < 55 || !(h < 65 || h > 320 || c2 < 8);
            if (bad) continue;
            sub.add(i);
        }
        // With fewer than 4 usable neutrals, the neutral cache is pointed at the full table
        // instead. Bright, low-chroma pixels then use the same lookup as all other pixels.
        if (sub.size() < 4) {
            sNeutralLut = lut(palette);
            sNeutralPalette = palette;
            return sNeutralLut;
        }
        int[] idxMap = new int[sub.size()];
        int n = sub.size();
        double[][] labs = new double[n][];
        for (int i = 0; i < sub.size(); i++) {
            // idxMap turns a subset position back into a full-palette index. This lets the table
            // store full-palette indices while the search only covers the subset.
            idxMap[i] = sub.get(i);
            labs[i] = palette.get(idxMap[i]).getLab();
        }
        int[] table = new int[32 * 32 * 32];
        for (int rb = 0; rb < 32; rb++) {
            int r = rb * 8 + 4;
            for (int gb = 0; gb < 32; gb++) {
                int g = gb * 8 + 4;
                for (int bb = 0; bb < 32; bb++) {
                    int b = bb * 8 + 4;
                    double[] lab = rgbToLab(r, g, b);
                    double bestD = Double.MAX_VALUE;
                    int bestI = 0;
                    for (int i = 0; i < n; i++) {
                        double d = labDist2(lab, labs[i]);
                        if (d < bestD) { bestD = d; bestI = i; }
                    }
                    table[(rb << 10) | (gb << 5) | bb] = idxMap[bestI];
                }
            }
        }
        sNeutralLut = table;
        sNeutralPalette = palette;
        sNeutralIdx = idxMap;
        return table;
    }

    private static int[] sLut;
    private static List<BeadColor> sLutPalette;

    /** 前景亮度直方图 2%–98% 拉伸，暗部微提、提对比，再围绕新亮度提饱和。亮度 = (r*299+g*587+b*114)/1000。 */
    private static void toneAdjust(int[] pixels, boolean[] bg) {
        final int BINS = 256;
        int[] hist = new int[BINS];
        int fg = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (bg[i]) continue;
            int p = pixels[i];
            int lum = clamp((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
            hist[lum]++;
            fg++;
        }
        if (fg < 64) return;
        // Example: with 1000 foreground pixels, lo is the bin where the running count first
        // reaches 20, and hi where it reaches 980.
        int lo = pct(hist, fg, 0.02f);
        int hi = pct(hist, fg, 0.98f);
        float gain = 1;
        float bias = 0;
        // The stretch applies only when the 2–98% range is wider than 24 levels, and gain is
        // capped at 1.26. Example: lo 30 and hi 200 give gain 1.26 and bias −17.4, which maps 30
        // to 20.4 and 200 to 234.6, centred in 0–255.
        if (hi - lo > 24) {
            gain = Math.min(1.26f, 255f / (hi - lo));
            bias = (255 - (hi - lo) * gain) / 2f - lo * gain;
        }
        for (int i = 0; i < pixels.length; i++) {
            if (bg[i]) continue;
            int p = pixels[i];
            float r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            float y = (299f * r + 587f * g + 114f * b) / 1000f;
            float ny = y * gain + bias;
            if (ny < 0) ny = 0;
            if (ny > 255) ny = 255;
            // 暗部微提，再以 1.08 倍提对比
            float t = ((ny + (1 - ny / 255f) * 14f) / 255f - 0.5f) * 1.08f + 0.5f;
            if (t < 0) t = 0;
            if (t > 1) t = 1;
            float sy = t * 255f;
            float dd = sy - y;
            // 按新亮度平移各通道，并围绕新亮度轻微提饱和
            int nr = clamp(Math.round((r + dd - sy) * 1.14f + sy));
            int ng = clamp(Math.round((g + dd - sy) * 1.14f + sy));
            int nb = clamp(Math.round((b + dd - sy) * 1.14f + sy));
            pixels[i] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
        }
    }

    private static int pct(int[] hist, int total, float p) {
        // The target is at least 1, so the lowest occupied bin is found even when total·p rounds
        // to 0.
        int target = clamp(Math.round(total * p), 1, total);
        int run = 0;
        for (int i = 0; i < hist.length; i++) {
            run += hist[i];
            if (run >= target) return i;
        }
        return 255;
    }

    /** 沿图像边缘采样聚 5 类 Lab 质心，返回接近背景质心且与图像四边连通的像素掩码。 */
    static boolean[] makeBackgroundMask(int[] pixels, int w, int h) {
        // Samples are taken on a ring inset from the border, skipping the outermost pixels.
        // Example: 224×168 gives a margin of round(3.36) = 3.
        int margin = Math.max(1, Math.round(Math.min(w, h) * 0.02f));
        int cap = 4000;
        double[][] samples = new double[cap][];
        int sn = 0;
        // Every second pixel along the top and bottom rows, then along the left and right columns,
        // is sampled alternately, with at most 4000 samples in total.
        for (int x = margin; x < w - margin && sn < cap; x += 2) {
            samples[sn++] = labOf(pixels[margin * w + x]);
            if (sn < cap) samples[sn++] = labOf(pixels[(h - 1 - margin) * w + x]);
        }
        for (int y = margin; y < h - margin && sn < cap; y += 2) {
            samples[sn++] = labOf(pixels[y * w + margin]);
            if (sn < cap) samples[sn++] = labOf(pixels[y * w + (w - 1 - margin)]);
        }
        if (sn < 8) return new boolean[w * h];

        final int K = 5;
        double[][] cent = new double[K][];
        for (int i = 0; i < K; i++) {
            // Initial centroids are samples spread evenly through the sample order, which runs
            // along the top and bottom first, then the sides. After that, 8 fixed k-means
            // iterations run, and an empty cluster keeps its previous centroid.
            int si = Math.min(sn - 1, (int) ((long) i * sn / K));
            cent[i] = samples[si].clone();
        }
        int[] assign = new int[sn];
        for (int iter = 0; iter < 8; iter++) {
            for (int i = 0; i < sn; i++) {
                int best = 0;
                double bd = Double.MAX_VALUE;
                for (int k = 0; k < K; k++) {
                    double d = labDist2(samples[i], cent[k]);
                    if (d < bd) { bd = d; best = k; }
                }
                assign[i] = best;
            }
            for (int k = 0; k < K; k++) {
                double sL = 0, sA = 0, sB = 0;
                int n = 0;
                for (int i = 0; i < sn; i++) {
                    if (assign[i] == k) {
                        sL += samples[i][0]; sA += samples[i][1]; sB += samples[i][2]; n++;
                    }
                }
                if (n > 0) {
                    cent[k][0] = sL / n; cent[k][1] = sA / n; cent[k][2] = sB / n;
                }
            }
        }

        boolean[] bgLab = new boolean[K];
        boolean any = false;
        for (int k = 0; k < K; k++) {
            double L = cent[k][0], chroma = Math.hypot(cent[k][1], cent[k][2]);
            // A centroid counts as background only if its lightness is below 78 and it is either
            // dark (L below 45) or has chroma above 6. Light, near-neutral edge colours are
            // therefore never treated as background.
            boolean bg = L < BG_MAX_LIGHTNESS && (L < 45 || chroma > 6);
            if (bg) { bgLab[k] = true; any = true; }
        }
        if (!any) return new boolean[w * h];

        int bgClusters = 0;
        for (int k = 0; k < K; k++) if (bgLab[k]) bgClusters++;
        double[][] c = new double[bgClusters][];
        int ci = 0;
        for (int k = 0; k < K; k++) if (bgLab[k]) c[ci++] = cent[k];

        int n = w * h;
        boolean[] cand = new boolean[n];
        for (int i = 0; i < pixels.length; i++) {
            double[] lab = labOf(pixels[i]);
            // Pixels at or above lightness 78 can never be background candidates, whatever their
            // distance to a centroid.
            if (lab[0] >= BG_MAX_LIGHTNESS) continue;
            double bd = Double.MAX_VALUE;
            for (double[] cc : c) {
                double d = labDist2(lab, cc);
                if (d < bd) bd = d;
            }
            cand[i] = bd < BG_DELTA_E * BG_DELTA_E;
        }

        // 只保留与四边相连的背景候选像素。
        boolean[] bg = new boolean[n];
        // The stack is sized to the pixel count, and a pixel is marked before it is pushed, so
        // each pixel enters at most once and the stack cannot overflow.
        int[] stack = new int[n];
        int sp = 0;
        // Seeds are candidates lying on the outermost rows and columns. Flood fill with
        // 4-connectivity then keeps only candidates connected to them, so matching colour enclosed
        // by the subject is left out.
        for (int x = 0; x < w; x++) {
            int top = x, bot = (h - 1) * w + x;
            if (cand[top] && !bg[top]) { bg[top] = true; stack[sp++] = top; }
            if (cand[bot] && !bg[bot]) { bg[bot] = true; stack[sp++] = bot; }
        }
        for (int y = 0; y < h; y++) {
            int left = y * w, right = y * w + w - 1;
            if (cand[left] && !bg[left]) { bg[left] = true; stack[sp++] = left; }
            if (cand[right] && !bg[right]) { bg[right] = true; stack[sp++] = right; }
        }
        while (sp > 0) {
            int i = stack[--sp];
            int x = i % w, y = i / w;
            if (x > 0 && cand[i - 1] && !bg[i - 1]) { bg[i - 1] = true; stack[sp++] = i - 1; }
            if (x < w - 1 && cand[i + 1] && !bg[i + 1]) { bg[i + 1] = true; stack[sp++] = i + 1; }
            if (y > 0 && cand[i - w] && !bg[i - w]) { bg[i - w] = true; stack[sp++] = i - w; }
            if (y < h - 1 && cand[i + w] && !bg[i + w]) { bg[i + w] = true; stack[sp++] = i + w; }
        }

        // 去掉面积过小（不足总像素 0.2%）的背景孤岛。
        boolean[] seen = new boolean[n];
        // Example: 224×168 = 37632 pixels gives an island threshold of about 75.3. Components of
        // 75 pixels or fewer are cleared.
        float minIsland = n * 0.002f;
        int[] q = new int[n];
        int[] comp = new int[n];
        // Each background component is collected into comp with a second 4-connected fill. seen
        // ensures each pixel is visited once across all components.
        for (int s = 0; s < n; s++) {
            if (!bg[s] || seen[s]) continue;
            int cp = 0, qp = 0;
            q[qp++] = s; seen[s] = true;
            while (qp > 0) {
                int i = q[--qp];
                comp[cp++] = i;
                int x = i % w, y = i / w;
                if (x > 0 && bg[i - 1] && !seen[i - 1]) { seen[i - 1] = true; q[qp++] = i - 1; }
                if (x < w - 1 && bg[i + 1] && !seen[i + 1]) { seen[i + 1] = true; q[qp++] = i + 1; }
                if (y > 0 && bg[i - w] && !seen[i - w]) { seen[i - w] = true; q[qp++] = i - w; }
                if (y < h - 1 && bg[i + w] && !seen[i + w]) { seen[i + w] = true; q[qp++] = i + w; }
            }
            if (cp < minIsland) for (int j = 0; j < cp; j++) bg[comp[j]] = false;
        }
        return bg;
    }

    /** 3×3 逐通道中值平滑抑制噪点，图边只取图内像素。 */
    private static void median3(int[] pixels, int w, int h) {
        int[] out = pixels.clone();
        int[] rr = new int[9], gg = new int[9], bb = new int[9];
        for (int y = 0; y < h; y++) {
            int y0 = y > 0 ? y - 1 : 0;
            int y1 = y < h - 1 ? y + 1 : h - 1;
            for (int x = 0; x < w; x++) {
                int x0 = x > 0 ? x - 1 : 0;
                int x1 = x < w - 1 ? x + 1 : w - 1;
                int n = 0;
                for (int sy = y0; sy <= y1; sy++) for (int sx = x0; sx <= x1; sx++) {
                    int p = pixels[sy * w + sx];
                    rr[n] = (p >> 16) & 0xff;
                    gg[n] = (p >> 8) & 0xff;
                    bb[n] = p & 0xff;
                    n++;
                }
                Arrays.sort(rr, 0, n);
                Arrays.sort(gg, 0, n);
                Arrays.sort(bb, 0, n);
                out[y * w + x] = 0xFF000000 | (rr[n / 2] << 16) | (gg[n / 2] << 8) | bb[n / 2];
            }
        }
        System.arraycopy(out, 0, pixels, 0, pixels.length);
    }

    /**
     * sRGB to CIELAB, D65 white point. Channels are masked to 0–255, linearised through the
     * precomputed table, converted to XYZ with the standard sRGB matrix, and divided by the
     * reference white, Y being already 1.
     */
    static double[] rgbToLab(int r, int g, int b) {
        double[] lin = {
                SRGB_TO_LINEAR[r & 0xff],
                SRGB_TO_LINEAR[g & 0xff],
                SRGB_TO_LINEAR[b & 0xff]
        };
        double x = (0.4124564 * lin[0] + 0.3575761 * lin[1] + 0.1804375 * lin[2]) / 0.95047;
        double y = 0.2126729 * lin[0] + 0.7151522 * lin[1] + 0.0721750 * lin[2];
        double z = (0.0193339 * lin[0] + 0.1191920 * lin[1] + 0.9503041 * lin[2]) / 1.08883;
        double fx = labF(x), fy = labF(y), fz = labF(z);
        return new double[]{116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    /**
     * Linearisation table for the 256 sRGB levels, using the standard sRGB piecewise curve. It is
     * filled by the static block below.
     */
    private static final double[] SRGB_TO_LINEAR = new double[256];
    static {
        for (int i = 0; i < 256; i++) {
            double s = i / 255.0;
            SRGB_TO_LINEAR[i] = s <= 0.04045 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
        }
    }

    /**
     * CIELAB companding function: a cube root above the threshold and a linear segment below it,
     * which keeps L*, a* and b* finite near black.
     */
    private static double labF(double t) {
        return t > 0.008856 ? Math.pow(t, 1.0 / 3) : 7.787 * t + 16.0 / 116;
    }

    /**
     * Squared Lab distance with lightness weighted 2.4. It is used for palette matching, k-means
     * and the background threshold, which is compared against the square of BG_DELTA_E.
     */
    private static double labDist2(double[] a, double[] b) {
        double dL = a[0] - b[0], dA = a[1] - b[1], dB = a[2] - b[2];
        return 2.4 * dL * dL + dA * dA + dB * dB;
    }

    private static double[] labOf(int packed) {
        return rgbToLab((packed >> 16) & 0xff, (packed >> 8) & 0xff, packed & 0xff);
    }

    /**
     * Linear search by exact code; the first match wins, and -1 means no entry has that code.
     */
    private static int indexOfCode(List<BeadColor> palette, String code) {
        for (int i = 0; i < palette.size(); i++) {
            if (code.equals(palette.get(i).getCode())) return i;
        }
        return -1;
    }

    /**
     * Keeps a channel value inside 0–255 before it is shifted into a packed pixel, so no value can
     * spill into a neighbouring channel.
     */
    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
