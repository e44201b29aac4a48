package com.cyvirel.aipindou.core

/** 当前页面：首页 / 结果页。 */
enum class Screen { HOME, RESULT }
