package com.mirotro.travelsafetyguide.net.api

/**
 * 后端地址：取 JVM 系统属性 api.base.url，默认指向本机。Retrofit 要求以 "/" 结尾。
 */
object ApiConfig {

    fun currentBaseUrl(debug: Boolean): String =
        System.getProperty("api.base.url", "http://localhost:8080/").removeSuffix("/") + "/"
}
