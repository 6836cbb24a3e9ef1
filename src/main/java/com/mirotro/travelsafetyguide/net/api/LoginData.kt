/*
 * Data holders for a login reply: nullable user profile fields, the access token and its type.
 */
package com.mirotro.travelsafetyguide.net.api

data class UserInfo(
    val id: String?,
    val phone: String?,
    val nickname: String?,
    val avatar: String?,
    val userId: Long?,
)

data class LoginData(
    val user: UserInfo?,
    val accessToken: String,
    val tokenType: String,
)
