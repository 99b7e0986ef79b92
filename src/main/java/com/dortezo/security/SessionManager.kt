/*
 * Issues and tracks browser sessions gated by a six-digit PIN, manual approval, or both. create
 * rate-limits each address and checks the PIN; authenticate then finds a session by its token,
 * while approve and disconnect find it by id. Most public methods call purge first, so sessions
 * expire lazily rather than on a timer. All public methods lock the instance, and pin is volatile
 * so it can be read without the lock.
 */
package com.dortezo.security

import com.dortezo.model.DeviceSession
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlin.collections.ArrayDeque

class SessionManager(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idleTimeoutMs: Long = 30 * 60 * 1000L,
    private val pendingTimeoutMs: Long = 2 * 60 * 1000L
) {
    data class Session(
        val id: String,
        val token: String,
        val csrf: String,
        val name: String,
        val address: String,
        var approved: Boolean,
        val createdAt: Long,
        var lastSeen: Long
    )

    private val random = SecureRandom()
    // Keyed by token, so authenticate is a map lookup while approve and disconnect scan all values
    // for the id.
    private val sessions = LinkedHashMap<String, Session>()
    // Per address, the times of recent create calls, oldest first; insertion order lets the oldest
    // address be dropped once more than 256 are held.
    private val attempts = LinkedHashMap<String, ArrayDeque<Long>>()
    @Volatile
    var pin: String? = null
        private set

    @Synchronized
    fun reset(pinEnabled: Boolean) {
        sessions.clear()
        attempts.clear()
        // nextInt(1_000_000) gives 0 to 999999, and padding turns 4217 into "004217".
        pin = if (pinEnabled) random.nextInt(1_000_000).toString().padStart(6, '0') else null
    }

    @Synchronized
    fun create(name: String, address: String, suppliedPin: String?, approval: Boolean): Session {
        purge()
        val now = clock()
        val recent = attempts.getOrPut(address) { ArrayDeque() }
        // Sliding one-minute window: with 8 calls kept, a 9th within 60 s of the oldest is refused
        // and is not recorded.
        while (recent.isNotEmpty() && now - recent.first() > 60_000) recent.removeFirst()
        if (recent.size >= 8) throw AuthenticationFailure("Too many connection attempts. Wait one minute.", true)
        recent.addLast(now)
        if (attempts.size > 256) attempts.remove(attempts.keys.first())
        val expectedPin = pin
        // With approval off, the PIN is the only gate, so one must be set.
        if (!approval && expectedPin == null) {
            throw AuthenticationFailure("Enable approval or a session PIN on Android.")
        }
        if (expectedPin != null && !constantEquals(expectedPin, suppliedPin.orEmpty())) {
            throw AuthenticationFailure("The session PIN is incorrect.")
        }
        if (sessions.size >= 64) throw AuthenticationFailure("Connection limit reached.", true)
        val session = Session(
            id = UUID.randomUUID().toString(),
            token = secret(),
            csrf = secret(),
            name = name.filterNot { it.isISOControl() }.trim().take(60).ifBlank { "Web browser" },
            address = address.take(100),
            approved = !approval,
            createdAt = now,
            lastSeen = now
        )
        sessions[session.token] = session
        return session
    }

    @Synchronized
    fun authenticate(token: String?, requireApproval: Boolean = true, touch: Boolean = true): Session? {
        purge()
        val session = token?.let { sessions[it] } ?: return null
        if (requireApproval && !session.approved) return null
        if (touch) session.lastSeen = clock()
        // The copy keeps callers from changing the stored approved or lastSeen values.
        return session.copy()
    }

    @Synchronized
    fun approve(id: String): Boolean {
        purge()
        val session = sessions.values.firstOrNull { it.id == id } ?: return false
        session.approved = true
        session.lastSeen = clock()
        return true
    }

    @Synchronized
    fun disconnect(id: String) {
        sessions.entries.removeAll { it.value.id == id }
    }

    @Synchronized
    fun clear() {
        sessions.clear()
        attempts.clear()
        pin = null
    }

    @Synchronized
    fun devices(): List<DeviceSession> {
        purge()
        return sessions.values.map {
            DeviceSession(it.id, it.name, it.address, it.approved, it.lastSeen)
        }
    }

    @Synchronized
    private fun purge() {
        val now = clock()
        // Approved sessions expire after idleTimeoutMs without use, pending ones pendingTimeoutMs
        // after creation, and every session 12 hours after creation.
        sessions.entries.removeAll { (_, session) ->
            val stale = if (session.approved) now - session.lastSeen >= idleTimeoutMs
            else now - session.createdAt >= pendingTimeoutMs
            stale || now - session.createdAt >= 12 * 60 * 60 * 1000L
        }
    }

    // 32 random bytes give a 43-char URL-safe Base64 string.
    private fun secret(): String = ByteArray(32).also(random::nextBytes).let {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it)
    }

    companion object {
        /**
         * MessageDigest.isEqual compares the contents without stopping at the first differing
         * byte.
         */
        fun constantEquals(a: String, b: String): Boolean =
            MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
    }
}
