/*
 * An OkHttp application interceptor that logs each request line and the response line with its
 * time taken, or the failure, under the tag "HttpLogger".
 */
package com.garmeza.warrantynote.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class HttpLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Log.d(TAG, "<-- HTTP FAILED: $e")
            throw e
        }
        val tookMs = (System.nanoTime() - start) / 1_000_000
        Log.d(TAG, "<-- ${response.code} ${response.request.url} (${tookMs}ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
