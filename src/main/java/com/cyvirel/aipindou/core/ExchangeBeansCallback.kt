/*
 * A singleton (Boolean, String) callback that accepts a result and does nothing with it.
 */
package com.cyvirel.aipindou.core

object ExchangeBeansCallback : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        // 结果被忽略
    }
}
