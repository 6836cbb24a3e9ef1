/*
 * Rewrites every outgoing request by setting three fixed identification headers. For JSON bodies
 * without a package_name key, it also appends that key at the end of the top-level object.
 * intercept calls injectPackageNameIntoJson first and swaps in the new body only when that call
 * returns non-null.
 */
package com.mirotro.travelsafetyguide.net.http

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * 全局添加必要 Header 的拦截器
 *
 * - 为后端提供标识字段（X-Package-Name / X-App-Name / os_type）
 */
class PackageHeaderInterceptor : Interceptor {

    /**
     * 解析并在 JSON body 的顶层补充一个 package_name 字段（若未显式传入）。
     *
     * - 仅处理 Content-Type 为 json 的请求体
     * - 仅对未包含 package_name 的请求补充（避免覆盖业务自定义值）
     */
    private fun injectPackageNameIntoJson(original: Request): RequestBody? {
        val body = original.body ?: return null
        val contentType = body.contentType()?.toString().orEmpty()
        if (!contentType.contains("json", ignoreCase = true)) return null

        val buffer = Buffer()
        body.writeTo(buffer)
        val jsonStr = buffer.readUtf8()
        // This is a plain text search, so any occurrence of the quoted key skips injection, even
        // when nested or used as a value.
        if (jsonStr.contains("\"package_name\"")) return null

        // 只处理 object：当 body 恰好是 {} 或以 } 结尾
        val trimmed = jsonStr.trim()
        if (trimmed != "{}" && !trimmed.endsWith("}")) return null

        val newJsonStr = when {
            // Handled separately so that an empty object gets no leading comma.
            trimmed == "{}" -> "{\"package_name\":\"com.mirotro.travelsafetyguide\"}"
            else -> {
                // 在最后一个 } 前插入字段
                val idx = jsonStr.lastIndexOf('}')
                // Splits the original string, not the trimmed one, so whitespace after the last
                // brace stays in suffix. For example, {"a":1} becomes
                // {"a":1,"package_name":"com.mirotro.travelsafetyguide"}.
                val prefix = jsonStr.substring(0, idx)
                val suffix = jsonStr.substring(idx)
                prefix + ",\"package_name\":\"com.mirotro.travelsafetyguide\"" + suffix
            }
        }

        return newJsonStr.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val payloadForJsonBody = injectPackageNameIntoJson(original)
        val builder = original.newBuilder()
            .header("X-Package-Name", "com.mirotro.travelsafetyguide")
            .header("X-App-Name", APP_NAME_ASCII)
            .header("os_type", "android")

        // Keeps the original method. The new body carries application/json; charset=utf-8, which
        // replaces the original content type.
        payloadForJsonBody?.let { builder.method(original.method, it) }

        return chain.proceed(builder.build())
    }

    companion object {
        /**
         * HTTP Header 必须是 ASCII；这里用中文会导致 OkHttp 构建 Request 时抛出 IllegalArgumentException。
         */
        private const val APP_NAME_ASCII = "LvTu Travel Safety"
    }
}
