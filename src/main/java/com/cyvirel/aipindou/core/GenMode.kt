package com.cyvirel.aipindou.core

/** 实际出图方式：本地直出 / AI / 本地兜底。 */
enum class GenMode { LOCAL, AI, LOCAL_FALLBACK }
