/*
 * Stand-in for the app's sign-in backend, which these machines lack: a small HTTP server that
 * serves api/auth/send_code/v2 and api/auth/login/v2 in the {code, message, data} form that
 * BusinessApi reads. Verification codes are random, kept per phone and printed on the console.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class AuthServer(port: Int) {

    val codes = ConcurrentHashMap<String, String>()
    private val userIds = ConcurrentHashMap<String, Long>()
    private val nextUserId = AtomicLong(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/auth/send_code/v2") { reply(it, sendCode(request(it))) }
        server.createContext("/api/auth/login/v2") { reply(it, login(request(it))) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun sendCode(req: JsonObject): JsonObject {
        val phone = req.get("phone")?.asString.orEmpty()
        if (phone.isBlank()) return result(400, "手机号不能为空")
        val code = (100000..999999).random().toString()
        codes[phone] = code
        println("verification code for $phone: $code")
        return result(200, "验证码已发送")
    }

    private fun login(req: JsonObject): JsonObject {
        val phone = req.get("phone")?.asString.orEmpty()
        val code = req.get("code")?.asString.orEmpty()
        if (phone.isBlank() || !codes.remove(phone, code)) return result(401, "验证码错误")
        val userId = userIds.computeIfAbsent(phone) { nextUserId.getAndIncrement() }
        val user = JsonObject().apply {
            addProperty("id", userId.toString())
            addProperty("phone", phone)
            addProperty("nickname", "用户" + phone.takeLast(4))
            addProperty("user_id", userId)
        }
        return result(200, "登录成功").apply {
            add("data", JsonObject().apply {
                addProperty("access_token", UUID.randomUUID().toString())
                addProperty("token_type", "bearer")
                add("user", user)
            })
        }
    }

    private fun request(ex: HttpExchange): JsonObject =
        JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun result(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    private fun reply(ex: HttpExchange, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = AuthServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("auth stand-in listening on http://127.0.0.1:${server.port}/")
}
