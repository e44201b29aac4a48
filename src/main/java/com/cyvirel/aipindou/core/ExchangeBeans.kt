/*
 * Passes the token to AuthApi.exchange and returns its entitlement-and-message pair unchanged.
 */
package com.cyvirel.aipindou.core

suspend fun exchangeBeans(
    token: String
): Pair<Entitlement, String> {
    return AuthApi.exchange(token)
}
