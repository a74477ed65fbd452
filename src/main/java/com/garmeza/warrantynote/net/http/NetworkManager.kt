/*
 * Builds one shared Gson, OkHttpClient and Retrofit, then hands out Retrofit service proxies and
 * that Gson. init must run before createService or gson; both check the volatile initialized flag
 * and throw IllegalStateException until it is true. init and resetForTest are synchronized, so
 * concurrent init calls build the stack once. resetForTest only clears the flag, so the next init
 * rebuilds and replaces all three objects.
 */
package com.garmeza.warrantynote.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garmeza.warrantynote.net.api.ApiConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络层组装点。在 Application.onCreate 调用 [init] 一次后，
 * 才能用 [createService] 创建 Retrofit Service。
 *
 * 重复调用 init 会直接返回；init 由 synchronized 保护。
 */
object NetworkManager {

    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    /**
     * Volatile so createService and gson, which are not synchronized, see on any thread the true
     * that init writes after assigning the three lateinit fields.
     */
    @Volatile
    private var initialized = false

    /**
     * 初始化网络栈。必须在 Application.onCreate 调用。
     *
     * @param context 当前未使用
     * @param baseUrl API 前缀（结尾需带 `/`）
     * @param enableLog 是否挂载 HttpLogger
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true
    ) {
        // A repeated call returns here and ignores any new baseUrl or enableLog. The values cannot
        // change until resetForTest clears the flag.
        if (initialized) return

        // 1) Gson：开启宽松模式
        gson = GsonBuilder()
            .setLenient()
            .create()

        // 2) OkHttp 链：顺序 [Log → Header] → 业务
        val interceptors = buildList<Interceptor> {
            // Application interceptors run in list order. The logger therefore gets the request
            // before CommonHeaderInterceptor has seen it.
            if (enableLog) add(HttpLogger())
            add(CommonHeaderInterceptor())
        }

        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()

        // 3) Retrofit：以 Gson 为默认 converter，挂 OkHttp
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Set last, so a builder that throws leaves the flag false and init can be called again.
        // For example, Retrofit rejects a baseUrl that does not end in a slash.
        initialized = true
    }

    /** 用法：createService(XxxService::class.java) */
    fun <T : Any> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /** Kotlin reified 版：value = createService<XxxService>() */
    inline fun <reified T : Any> createService(): T = createService(T::class.java)

    /** 单测场景可重置初始化标记，允许再次 init */
    @Synchronized
    fun resetForTest() {
        // The old client, Retrofit and Gson stay assigned, but createService and gson throw until
        // init runs again.
        initialized = false
    }

    /** 拿到共享的 Gson 实例，必须在 init 之后调用 */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
