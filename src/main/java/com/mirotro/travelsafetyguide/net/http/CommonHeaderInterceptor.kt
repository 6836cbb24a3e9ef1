/*
 * Sets one Accept header asking for JSON on every request that passes through this OkHttp
 * interceptor.
 */
package com.mirotro.travelsafetyguide.net.http

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 所有接口通用的 Header。
 */
class CommonHeaderInterceptor : Interceptor {

    /**
     * header() replaces any Accept value already present instead of adding a second one.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
}
