/*
 * post reads ApiConfig on each call, so a changed api.base.url takes effect on the next request.
 * Callers pass the returned root to isSuccess and message.
 */
package com.mirotro.travelsafetyguide.net.http

import com.mirotro.travelsafetyguide.net.api.ApiConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 业务接口：经 [NetworkManager.executeJson] 以 JSON POST 调用后端，回复形如 {code, message, data}，code 为 200 即成功。
 */
object BusinessApi {

    /**
     * The base URL ends in exactly one slash, so apiPath is appended as is, for example
     * api/auth/login/v2. A leading slash would double it.
     */
    fun post(apiPath: String, jsonBody: String): JSONObject =
        NetworkManager.executeJson(
            Request.Builder()
                .url(ApiConfig.currentBaseUrl(false) + apiPath)
                .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        )

    fun isSuccess(root: JSONObject): Boolean = root.optInt("code", -1) == 200

    /**
     * A missing message key yields an empty string, so defaultMsg is used.
     */
    fun message(root: JSONObject, defaultMsg: String): String = root.optString("message").ifBlank { defaultMsg }
}
