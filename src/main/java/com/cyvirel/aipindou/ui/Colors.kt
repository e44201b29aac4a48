package com.cyvirel.aipindou.ui

import androidx.compose.ui.graphics.Color

/** 全局配色：正文墨色 / 次要文字 / 主粉 / 深粉（强调文字）。 */
val ink = Color(0xFF4A3340)
val inkSoft = Color(0xFF8A7380)
val pinkMain = Color(0xFFFF7DA6)
val pinkDeep = Color(0xFFE0467C)
