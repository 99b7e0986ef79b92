/*
 * Authentication error; rateLimited is true for attempt and connection limits.
 */
package com.dortezo.security

class AuthenticationFailure(message: String, val rateLimited: Boolean = false) : IllegalArgumentException(message)
