/*
 * Robolectric tests drive AuthRepository against a local AuthServer, then against a MockWebServer
 * and then a closed port. ApiConfig reads api.base.url on every call, so setting the property
 * mid-test redirects the next request. Failures are checked through the ApiException inside each
 * Result.
 */
package com.mirotro.travelsafetyguide

import com.mirotro.travelsafetyguide.net.api.ApiException
import com.mirotro.travelsafetyguide.ui.login.AuthRepository
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AuthServer

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    /**
     * JUnit builds a new instance for each test, so each test has its own server, codes and user
     * numbering from 1.
     */
    private val server = AuthServer(0).start()
    private val repository = AuthRepository()

    init {
        System.setProperty("api.base.url", "http://127.0.0.1:${server.port}")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A successful Result gives null here, and the cast then throws, so the test fails.
     */
    private fun failure(result: Result<*>) = result.exceptionOrNull() as ApiException

    @Test
    fun sendCode() = runBlocking {
        assertTrue(repository.sendCode("13800000000").isSuccess)
        assertTrue(server.codes.containsKey("13800000000"))
        // AuthServer always answers with HTTP 200. The 400 here is the code in the body, carried
        // into ApiException.code.
        val refused = failure(repository.sendCode(""))
        assertEquals(400, refused.code)
        assertEquals("手机号不能为空", refused.message)
    }

    @Test
    fun login() = runBlocking {
        repository.sendCode("13800000000")
        // Codes are drawn from 100000 to 999999, so 000000 never matches. A mismatch leaves the
        // stored code in place for the next login.
        assertEquals("验证码错误", failure(repository.login("13800000000", "000000")).message)
        val data = repository.login("13800000000", server.codes.getValue("13800000000")).getOrThrow()
        assertTrue(data.accessToken.isNotBlank())
        assertEquals("bearer", data.tokenType)
        assertEquals("13800000000", data.user?.phone)
        assertEquals(1L, data.user?.userId)
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("api.base.url", "http://127.0.0.1:$closedPort/")
        assertEquals("网络连接失败", failure(repository.login("13800000000", "000000")).message)
    }

    @Test
    fun loginReplyRules() = runBlocking {
        val mock = MockWebServer()
        System.setProperty("api.base.url", mock.url("/").toString())
        mock.enqueue(MockResponse().setBody("{\"code\":200}"))
        mock.enqueue(MockResponse().setBody("{\"code\":200,\"data\":{\"token_type\":\"mac\"}}"))
        mock.enqueue(MockResponse().setBody("{\"code\":200,\"data\":{\"access_token\":\"t\"}}"))
        // Queued replies are served in order. The reply without data and the reply without
        // access_token both fail. A reply with only access_token succeeds, with the type
        // defaulting to bearer and no user.
        assertEquals("登录失败", failure(repository.login("1", "2")).message)
        assertEquals("登录失败", failure(repository.login("1", "2")).message)
        val data = repository.login("1", "2").getOrThrow()
        assertEquals("t", data.accessToken)
        assertEquals("bearer", data.tokenType)
        assertEquals(null, data.user)
        mock.shutdown()
    }
}
