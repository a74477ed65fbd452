/*
 * Holds the network constants that NetworkManager reads: the base URLs, the OkHttp timeouts, the
 * success business code and the User-Agent header. currentBaseUrl only picks debug or release by
 * its flag, and the three URL strings are equal, so every branch yields the same address.
 */
package com.garmeza.warrantynote.net.api

/**
 * 网络层常量。debug 和 release 当前指向同一地址。
 */
object ApiConfig {

    /** Release 版本地址。 */
    const val RELEASE_BASE_URL: String = "https://api.warranty-backend.example/api/"

    /** Debug 版本地址。当前与 release 共用。 */
    const val DEBUG_BASE_URL: String = "https://api.warranty-backend.example/api/"

    /** 默认 base url，与 release 地址相同。 */
    const val BASE_URL: String = "https://api.warranty-backend.example/api/"

    /** 当前包所属环境的 base url。 */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    /**
     * Seconds. NetworkManager passes each value to OkHttp with TimeUnit.SECONDS. The call timeout
     * of 30 bounds a whole call, while the other three bound the connect, read and write phases.
     */
    const val CONNECT_TIMEOUT_SECONDS: Long = 10L
    const val READ_TIMEOUT_SECONDS: Long = 15L
    const val WRITE_TIMEOUT_SECONDS: Long = 15L
    const val CALL_TIMEOUT_SECONDS: Long = 30L

    /**
     * 业务码：0=成功。
     */
    const val CODE_SUCCESS: Int = 0

    const val HEADER_USER_AGENT: String = "User-Agent"
    const val USER_AGENT_DEFAULT: String = "HomeRepairLog/1.0 (com.example.repairlog; Android)"
}
