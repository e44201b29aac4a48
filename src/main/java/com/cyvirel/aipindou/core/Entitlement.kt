package com.cyvirel.aipindou.core

/** 服务器返回的账号权益。 */
data class Entitlement(
    val username: String,
    val isAdmin: Boolean,
    val roleLabel: String,
    val aiEnabled: Boolean,
    val expireAt: String?,
    val daysLeft: Int?,
    val expired: Boolean,
    val isVip: Boolean,
    val beans: Int,
    val credits: Int,
    val streak: Int,
    val signedToday: Boolean,
    val sharedToday: Boolean,
    val refCode: String,
)
