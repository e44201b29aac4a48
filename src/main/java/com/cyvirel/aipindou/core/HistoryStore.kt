/*
 * Keeps generated bead patterns in per-entry folders under the app's files directory, each folder
 * named by its save time in milliseconds. save writes meta.json (size, counts, mode, colour codes
 * and cell values), a full PNG chart and a thumbnail, then trims to the newest entries. list reads
 * meta and thumbnails newest first for display, while load rebuilds a full BeadPattern from
 * meta.json and chart.png. Errors are swallowed: list skips bad entries, save returns false and
 * load returns null.
 */
package com.cyvirel.aipindou.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** 本地拼豆历史记录：序列化为 app 私有目录下的文件，无数据库依赖、零网络。 */
object HistoryStore {

    /**
     * Number of newest entries kept; trim deletes the rest after each save.
     */
    private const val MAX = 24

    /**
     * mkdirs on every access makes sure later listFiles calls and writes find the folder.
     */
    private fun root(ctx: Context): File = File(ctx.filesDir, "history").apply { mkdirs() }
    private fun dirOf(ctx: Context, id: Long) = File(root(ctx), id.toString())

    fun list(ctx: Context): List<HistoryItem> {
        // Folder names are millisecond timestamps, so sorting them as numbers puts the newest
        // first, and names that don't parse sort as 0, last; a null listFiles gives an empty list.
        val dirs = root(ctx).listFiles()?.filter { it.isDirectory }
            ?.sortedByDescending { it.name.toLongOrNull() ?: 0L } ?: return emptyList()
        return dirs.mapNotNull { d ->
            try {
                val meta = File(d, "meta.json")
                // A folder without meta.json is skipped, even if it has images.
                if (!meta.exists()) return@mapNotNull null
                val o = JSONObject(meta.readText())
                val thumb = File(d, "thumb.png")
                // The id must parse from the folder name or the entry is dropped; createdAt falls
                // back to that id, and the thumbnail is null when the file is missing.
                HistoryItem(
                    d.name.toLongOrNull() ?: return@mapNotNull null,
                    o.optLong("createdAt", d.name.toLongOrNull() ?: 0L),
                    o.optInt("cols", 0),
                    o.optInt("rows", 0),
                    o.optInt("beads", 0),
                    o.optInt("colorCount", 0),
                    o.optString("mode", "LOCAL"),
                    if (thumb.exists()) BitmapFactory.decodeFile(thumb.absolutePath) else null,
                )
            } catch (_: Exception) { null }
        }
    }

    /** 保存当前图纸；成功返回 true，编码或写入失败则返回 false（不崩溃）。 */
    fun save(ctx: Context, p: BeadPattern, mode: GenMode): Boolean {
        return try {
            // The current time in milliseconds is both the entry id and its folder name, which
            // list and trim use for ordering.
            val id = System.currentTimeMillis()
            val d = dirOf(ctx, id).apply { mkdirs() }
            // Colours are stored only as codes and cells as their integers in order; load maps
            // codes back through the palette.
            val colorsJ = JSONArray(); p.colors.forEach { colorsJ.put(it.code) }
            val cellsJ = JSONArray(); p.cells.forEach { cellsJ.put(it) }
            val o = JSONObject().apply {
                put("createdAt", id)
                put("cols", p.cols); put("rows", p.rows)
                put("beads", p.totalBeads); put("colorCount", p.colorCount)
                put("mode", mode.name); put("noise", p.noiseRatio); put("meanErr", p.meanErr)
                put("colors", colorsJ); put("cells", cellsJ)
            }
            // meta.json is written before the images; list needs only meta.json, but load also
            // needs chart.png.
            File(d, "meta.json").writeText(o.toString())
            FileOutputStream(File(d, "chart.png")).use { p.chart.compress(Bitmap.CompressFormat.PNG, 100, it) }

            val thumbW = 260
            // Keeps the chart's aspect ratio at 260 px wide; e.g. a 1040x780 chart gives 780 *
            // 0.25 = 195, so 260x195, never below 1.
            val thumbH = (p.chart.height * (thumbW.toFloat() / p.chart.width)).toInt().coerceAtLeast(1)
            val thumb = Bitmap.createScaledBitmap(p.chart, thumbW, thumbH, true)
            FileOutputStream(File(d, "thumb.png")).use { thumb.compress(Bitmap.CompressFormat.PNG, 90, it) }
            // createScaledBitmap can return the source itself when sizes match, so only a separate
            // copy is recycled and p.chart stays usable.
            if (thumb !== p.chart) thumb.recycle()

            // Runs after the new entry is written, so it counts toward MAX.
            trim(ctx)
            true
        } catch (_: Exception) { false }
    }

    private fun trim(ctx: Context) {
        val dirs = root(ctx).listFiles()?.filter { it.isDirectory }
            ?.sortedByDescending { it.name.toLongOrNull() ?: 0L } ?: return
        // Same newest-first order as list, so this removes everything older than the 24 newest.
        dirs.drop(MAX).forEach { it.deleteRecursively() }
    }

    /** 读取一条历史并重建 BeadPattern（重新统计用量）。 */
    fun load(ctx: Context, id: Long): BeadPattern? {
        return try {
            val d = dirOf(ctx, id)
            // Unlike list, a missing meta.json or cells or colors array throws, and load returns
            // null.
            val o = JSONObject(File(d, "meta.json").readText())
            val ca = o.getJSONArray("cells")
            val cells = IntArray(ca.length()) { ca.getInt(it) }
            val ja = o.getJSONArray("colors")
            val codes = List(ja.length()) { ja.getString(it) }
            val pool = MardPalette.allColors
            // Unknown codes get a placeholder BeadColor made from the code with zero values, so
            // cell indices still line up with colors.
            val colors = codes.map { c -> pool.firstOrNull { it.code == c } ?: BeadColor(c, c, 0, 0, 0, DoubleArray(3)) }
            // A missing or unreadable chart makes the whole load fail.
            val chart = BitmapFactory.decodeFile(File(d, "chart.png").absolutePath) ?: return null
            // Usage comes from BeadEngine.recount over cells, not from the stored beads and
            // colorCount.
            BeadPattern(
                o.optInt("cols", 0), o.optInt("rows", 0),
                cells, colors, BeadEngine.recount(cells, colors.size),
                chart, o.optDouble("noise", 0.0).toFloat(),
                o.optDouble("meanErr", 0.0).toFloat(),
            )
        } catch (_: Exception) { null }
    }

    fun delete(ctx: Context, id: Long) { runCatching { dirOf(ctx, id).deleteRecursively() } }
    /**
     * Empties the history folder but leaves the folder itself.
     */
    fun clear(ctx: Context) { runCatching { root(ctx).listFiles()?.forEach { it.deleteRecursively() } } }
}
