/*
 * Exception carrying an error message and a numeric code, defaulting to -1.
 */
package com.mirotro.travelsafetyguide.net.api

class ApiException(override val message: String, val code: Int = -1) : Exception(message)
