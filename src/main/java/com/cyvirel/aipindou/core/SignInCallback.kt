package com.cyvirel.aipindou.core

/** 登录结果回调：不做任何处理。 */
@Suppress("UNUSED_PARAMETER") private val SignInCallback: (ok: Boolean, error: String) -> Unit = { _, _ -> }
