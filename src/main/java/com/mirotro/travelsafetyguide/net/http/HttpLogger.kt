package com.mirotro.travelsafetyguide.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 请求/响应日志，经 android.util.Log 输出。
 */
class HttpLogger : Interceptor by HttpLoggingInterceptor({ Log.d("HttpLogger", it) }).setLevel(HttpLoggingInterceptor.Level.BODY)
