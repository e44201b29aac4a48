package com.cyvirel.aipindou.core

/** 用户选的生成方式：本地直出 / 自动 / AI 补画。 */
enum class PreferMode { LOCAL, AUTO, AI }
