package com.cyvirel.aipindou.core

/** 图纸豆子数量过多 */
class BeadTooLargeException(message: String) : Exception(message)
