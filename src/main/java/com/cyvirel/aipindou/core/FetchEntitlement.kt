package com.cyvirel.aipindou.core

/** 拉取额度 */
suspend fun fetchEntitlement(token: String): Entitlement = AuthApi.status(token)
