/*
 * Builds one shared Gson, OkHttpClient and Retrofit once and hands them out process-wide. init()
 * must run first, because createService, executeJson and gson() all check the volatile initialized
 * flag and throw IllegalStateException otherwise. Retrofit services use the same client and
 * interceptor chain as executeJson. executeJson runs a raw OkHttp Request synchronously and turns
 * the body into a JSONObject.
 */
package com.mirotro.travelsafetyguide.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mirotro.travelsafetyguide.net.api.ApiConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 极简网络封装（不引入 Hilt）：
 * - 提供统一的 OkHttp/Retrofit 配置入口
 * - createService：基于初始化时的 baseUrl 创建 Retrofit Service
 *
 * 初始化要求：必须先在 Application.onCreate 中调用 `init()`。
 */
object NetworkManager {

    @Volatile
    private var initialized: Boolean = false

    private lateinit var gson: Gson

    private lateinit var okHttpClient: OkHttpClient

    private lateinit var retrofit: Retrofit

    /**
     * 必须在 Application 初始化时调用一次。
     */
    @Synchronized
    fun init(context: Context, baseUrl: String = ApiConfig.currentBaseUrl(false), enableLog: Boolean = true) {
        // Repeated calls do nothing, so a later call with a different baseUrl or enableLog has no
        // effect until resetForTest() clears the flag.
        if (initialized) return

        gson = GsonBuilder()
            .setLenient()
            .create()

        // Interceptors run in list order, so with logging on, HttpLogger receives each request
        // before the two header interceptors change it.
        val interceptors = buildList<Interceptor> {
            if (enableLog) add(HttpLogger())
            add(PackageHeaderInterceptor())
            add(CommonHeaderInterceptor())
        }

        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        initialized = true
    }

    /**
     * 仅用于单元测试/调试的重置（一般不需要在业务侧调用）。
     */
    @Synchronized
    fun resetForTest() {
        // Only clears the flag, so the next init() rebuilds gson, the client and retrofit.
        initialized = false
    }

    /**
     * 创建 Retrofit Service。
     */
    inline fun <reified T : Any> createService(): T = createService(T::class.java)

    /**
     * 创建 Retrofit Service。
     */
    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /**
     * 直接执行一个已构造好的 OkHttp Request，并将响应体解析为 JSONObject。
     *
     * - 统一复用当前初始化好的 OkHttp/Interceptor 链（包含包名 Header、日志等）
     */
    fun executeJson(request: Request): JSONObject {
        ensureInitialized()
        // use closes the response even when this block throws. A non-2xx reply throws IOException
        // carrying the body, or for example "HTTP 502" when the body is blank. A blank 2xx body
        // yields an empty JSONObject, and a non-JSON body makes the JSONObject constructor throw.
        okHttpClient.newCall(request).execute().use { rsp ->
            val bodyStr = rsp.body?.string().orEmpty()
            if (!rsp.isSuccessful) {
                // 响应体为空时以 HTTP 状态码作为错误信息
                throw IOException(if (bodyStr.isBlank()) "HTTP ${rsp.code}" else bodyStr)
            }
            if (bodyStr.isBlank()) return JSONObject()
            return JSONObject(bodyStr)
        }
    }

    /**
     * 提供全局 Gson
     */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }

    private fun ensureInitialized() {
        check(initialized) { "NetworkManager 必须先 init()" }
    }
}
