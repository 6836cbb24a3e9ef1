/*
 * Runs the phone login and verification-code requests on the IO dispatcher and turns each JSON
 * reply into a Result. Both methods build a JSON body and post it through BusinessApi. When
 * BusinessApi.isSuccess rejects the reply, they fail with an ApiException built from the reply's
 * code and message. login also requires data.access_token and maps data.user through parseUser.
 * Thrown errors also become failures, with friendlyMessage turning raw exception text into
 * user-facing messages.
 */
package com.mirotro.travelsafetyguide.ui.login

import com.mirotro.travelsafetyguide.net.api.ApiException
import com.mirotro.travelsafetyguide.net.api.LoginData
import com.mirotro.travelsafetyguide.net.api.UserInfo
import com.mirotro.travelsafetyguide.net.http.BusinessApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 登录/验证码 Repository，通过 [BusinessApi] 调用 V2 登录/验证码接口。
 */
class AuthRepository {

    suspend fun login(phone: String, code: String): Result<LoginData> = withContext(Dispatchers.IO) {
        try {
            val body =
                JSONObject().apply {
                    put("phone", phone)
                    put("code", code)
                    put("package_name", "com.mirotro.travelsafetyguide")
                    put("app_name", "旅途安全指南")
                }.toString()
            val root = BusinessApi.post(apiPath = "api/auth/login/v2", jsonBody = body)
            if (!BusinessApi.isSuccess(root)) {
                return@withContext Result.failure(
                    ApiException(
                        code = root.optInt("code"),
                        message = BusinessApi.message(root, defaultMsg = "登录失败"),
                    )
                )
            }
            // Even a reply that passes isSuccess counts as a failure if it has no data object or
            // its access_token is blank. The user object may be absent, in which case user stays
            // null.
            val data = root.optJSONObject("data") ?: return@withContext Result.failure(ApiException("登录失败"))
            val token = data.optString("access_token").ifBlank { null } ?: return@withContext Result.failure(ApiException("登录失败"))
            val user = data.optJSONObject("user")?.let { parseUser(it) }
            // Defaults to "bearer" when the field is missing or blank.
            val tokenType = data.optString("token_type").ifBlank { "bearer" }
            Result.success(
                LoginData(
                    user = user,
                    accessToken = token,
                    tokenType = tokenType,
                )
            )
        } catch (e: ApiException) {
            // An ApiException thrown inside the block is returned unchanged, keeping its code and
            // message. Any other Throwable is wrapped by the next branch.
            Result.failure(e)
        } catch (t: Throwable) {
            Result.failure(ApiException(friendlyMessage(t)))
        }
    }

    suspend fun sendCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body =
                JSONObject().apply {
                    put("phone", phone)
                    put("package_name", "com.mirotro.travelsafetyguide")
                }.toString()
            val root = BusinessApi.post(apiPath = "api/auth/send_code/v2", jsonBody = body)
            if (BusinessApi.isSuccess(root)) {
                Result.success(Unit)
            } else {
                Result.failure(ApiException(code = root.optInt("code"), message = BusinessApi.message(root, defaultMsg = "发送验证码失败")))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (t: Throwable) {
            Result.failure(ApiException(friendlyMessage(t)))
        }
    }

    private fun friendlyMessage(t: Throwable): String {
        // Null or blank messages fall back to the generic failure text. Otherwise the first
        // matching substring wins, so the order of checks matters; for example, "Unable to resolve
        // host" maps to the host-resolution message. A message that matches nothing is shown as
        // is.
        val raw = t.message?.takeIf { it.isNotBlank() }
        if (raw == null) return "网络请求失败"
        return when {
            raw.contains("argument type mismatch", ignoreCase = true) -> "请求参数类型错误"
            raw.contains("ParameterizedType", ignoreCase = true) -> "网络请求失败，请更新到最新版本"
            raw.contains("connect timed out", ignoreCase = true) -> "网络连接超时"
            raw.contains("Failed to connect", ignoreCase = true) -> "网络连接失败"
            raw.contains("Unable to resolve host", ignoreCase = true) -> "无法解析服务器地址"
            raw.contains("JSON", ignoreCase = true) -> "服务器返回数据异常"
            else -> raw
        }
    }

    private fun parseUser(obj: JSONObject): UserInfo {
        // A missing id gives null. optString already turns numeric ids into text, so 42 becomes
        // "42".
        val idStr = obj.optString("id").ifBlank { obj.opt("id")?.toString() }
        val phone = obj.optString("phone").ifBlank { null }
        val nickname = obj.optString("nickname").ifBlank { null }
        val avatar = obj.optString("avatar").ifBlank { null }
        // optLong yields 0 when the field is missing or not numeric, so zero and negative values
        // become null.
        val userId = obj.optLong("user_id").takeIf { it > 0 }
        return UserInfo(id = idStr, phone = phone, nickname = nickname, avatar = avatar, userId = userId)
    }
}
