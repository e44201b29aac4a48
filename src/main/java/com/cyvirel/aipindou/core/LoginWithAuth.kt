/*
 * Optionally registers an account, then logs in with the same username and password and returns
 * the login pair.
 */
package com.cyvirel.aipindou.core

suspend fun loginWithAuth(
    register: Boolean,
    u: String,
    password: String,
    phone: String,
    email: String,
    refCode: String
): Pair<String, Entitlement> {
        if (register) {
            // Only phone, email and refCode are trimmed; username and password are sent unchanged.
            AuthApi.register(
                    u,
                    password,
                    phone.trim(),
                    email.trim(),
                    refCode.trim()
                )
        }
        return AuthApi.login(
                u,
                password
            )
    }
