package com.cyvirel.aipindou.core

/** 拼豆色板条目 {code, name, r, g, b, lab} */
data class BeadColor(
    val code: String,
    val name: String,
    val r: Int,
    val g: Int,
    val b: Int,
    val lab: DoubleArray,   // 预计算 [L, a, b]
) {
    /**
     * r=255, g=128, b=0 gives "#FF8000". Channels are expected within 0..255.
     */
    val hex: String
        get() = "#%02X%02X%02X".format(r, g, b)

    /** 不透明 ARGB 整数（Compose 的 Color(Int) 直接可用）。 */
    val rgb: Int
        get() = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}
