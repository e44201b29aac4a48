package com.cyvirel.aipindou.core

/**
 * 服务器地址。
 */
object ServerConfig {
    val BASE_URL: String = "https://server.example".trimEnd('/')

    /**
     * A blank BASE_URL shows the placeholder rather than an empty host.
     */
    val displayHost: String
        get() = BASE_URL.removePrefix("https://").removePrefix("http://")
            .ifBlank { "未配置服务器" }
}
