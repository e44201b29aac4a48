package com.cyvirel.aipindou.core

/**
 * 服务器地址。
 */
object ServerConfig {
    /** The system property aipindou.server points runs and tests at another server. */
    val BASE_URL: String
        get() = System.getProperty("aipindou.server", "https://server.example").trimEnd('/')

    /**
     * A blank BASE_URL shows the placeholder rather than an empty host.
     */
    val displayHost: String
        get() = BASE_URL.removePrefix("https://").removePrefix("http://")
            .ifBlank { "未配置服务器" }
}
