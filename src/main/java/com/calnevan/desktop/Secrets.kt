package com.calnevan.desktop

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

private val secretRandom = SecureRandom()

/** 32 random bytes as URL-safe Base64 without padding (43 characters: A-Z a-z 0-9 - _). */
fun randomSecret(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(secretRandom::nextBytes))

/** Equality whose time does not depend on where the two texts first differ. */
fun sameSecret(a: String, b: String): Boolean =
    MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
