/*
 * An OkHttp application interceptor that puts the app's User-Agent on every request.
 */
package com.garmeza.warrantynote.net.http

import com.garmeza.warrantynote.net.api.ApiConfig
import okhttp3.Interceptor
import okhttp3.Response

class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
            .build()
        return chain.proceed(request)
    }
}
