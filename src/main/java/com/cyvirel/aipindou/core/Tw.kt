/*
 * Converts simplified Chinese strings to Taiwan traditional wording for display: convert walks the
 * text, replacing the longest matching phrase from PHRASES or else a single character via
 * TW_CHAR_MAP, and memoizes each result.
 */
package com.cyvirel.aipindou.core

/**
 * 简体 → 繁體（臺灣）显示转换。
 * 词汇按长度降序最大匹配，避免「軟體」被拆成逐字「軟」+「體」。
 */
object Tw {

    /**
     * Sorted longest-first because convert takes the first phrase that matches at a position.
     */
    private val PHRASES: List<Pair<String, String>> = listOf(
        // 词级（优先）
        "软件" to "軟體", "视频" to "影片", "相册" to "相簿", "信息" to "資訊",
        "设置" to "設定", "账号" to "帳號", "账户" to "帳戶", "登录" to "登入",
        "注册" to "註冊", "邀请码" to "邀請碼", "默认" to "預設", "网络" to "網路",
        "在线" to "線上", "生成" to "生成", "质量" to "品質", "内存" to "記憶體",
        "截图" to "截圖", "打印" to "列印", "激光" to "雷射", "搜索" to "搜尋",
        "存储" to "儲存", "文件" to "檔案", "服务器" to "伺服器", "屏幕" to "螢幕",
        "二维码" to "QR Code", "精细程度" to "精細程度",
    ).sortedByDescending { it.first.length }

    private val cache = HashMap<String, String>()

    fun convert(src: String): String {
        if (src.isEmpty()) return src
        // Repeated inputs return the stored conversion without rescanning.
        cache[src]?.let { return it }

        val sb = StringBuilder(src.length + 8)
        var i = 0
        while (i < src.length) {
            var matched = false
            for ((zh, tw) in PHRASES) {
                if (src.startsWith(zh, i)) {
                    sb.append(tw)
                    i += zh.length
                    matched = true
                    break
                }
            }
            if (!matched) {
                // 字级兜底（词未命中时）
                val ch = src[i]
                // Characters without a mapping are appended unchanged.
                sb.append(TW_CHAR_MAP[ch] ?: ch)
                i++
            }
        }
        return sb.toString().also {
            // Once it holds over 512 entries the whole cache is dropped rather than evicted
            // piecemeal.
            if (cache.size > 512) cache.clear()
            cache[src] = it
        }
    }
}
