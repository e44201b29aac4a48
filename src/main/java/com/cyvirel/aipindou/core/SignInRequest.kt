package com.cyvirel.aipindou.core

/** 用 token 向后端登录。 */
internal suspend fun signInRequest(token: String): Pair<Entitlement, String> = AuthApi.signIn(token)
