/*
 * Returns the Entitlement that AuthApi reports after consuming AI use for the token.
 */
package com.cyvirel.aipindou.core

suspend fun consumeAiEntitlement(token: String): Entitlement {
    // 复用 AuthApi.consumeAi()，已经存在的实现
    return AuthApi.consumeAi(token)
}
