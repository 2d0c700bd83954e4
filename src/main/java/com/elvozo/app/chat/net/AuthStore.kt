package com.elvozo.app.chat.net

import android.content.Context
import com.elvozo.app.nativeapp.LotteryVersionPolicy
import java.util.concurrent.atomic.AtomicLong

/** Owns IM identity with one atomic snapshot and one write barrier for session commits. */
object AuthStore {
    /**
     * All entries live in one private SharedPreferences file, and the four keys below are written
     * together and removed together on sign-out.
     */
    private const val PREFS = "elvozo_native_app"
    private const val KEY_TOKEN = "im_token"
    private const val KEY_UID = "im_user_id"
    private const val KEY_NAME = "im_user_name"
    private const val KEY_LOTTERY_VERSION = "lottery_version"

    /**
     * An immutable copy of the identity fields taken under the object lock. identityRevision is
     * the epoch at capture time and is passed back later as expectedRevision.
     */
    data class Snapshot(
        val token: String?,
        val userId: Long,
        val userName: String?,
        val identityRevision: Long,
        val lotteryVersion: String = "unknown",
    )

    /**
     * reason is APPLIED, STALE_IDENTITY, INVALID_COMMAND or LEGACY_IDENTITY_MISMATCH, and auth is
     * the state after the attempt, which is unchanged when rejected.
     */
    data class WriteResult(
        val accepted: Boolean,
        val reason: String,
        val auth: Snapshot,
    )

    /**
     * Volatile lets the unsynchronized getters see the latest single value, but only snapshot
     * reads all fields together under the lock.
     */
    @Volatile private var tokenValue: String? = null
    @Volatile private var uidValue: Long = 0L
    @Volatile private var nameValue: String? = null
    @Volatile private var lotteryVersionValue: String = "unknown"
    /**
     * Starts at 0 and is only ever incremented, by updateIdentity.
     */
    private val identityEpoch = AtomicLong()

    /**
     * Read without the lock, so the value can move on before it is used; updateIfCurrent rejects a
     * stale value.
     */
    fun identityRevision(): Long = identityEpoch.get()

    @Synchronized fun snapshot(): Snapshot = Snapshot(
        tokenValue, uidValue, nameValue, identityEpoch.get(), lotteryVersionValue,
    )

    /**
     * Lottery version and name are not compared, but any lottery version change also bumps the
     * revision, so it still causes a mismatch.
     */
    @Synchronized fun isCurrentIdentity(expected: Snapshot): Boolean =
        expected.token == tokenValue &&
            expected.userId == uidValue &&
            expected.identityRevision == identityEpoch.get()

    /** Bumps the identity revision whenever token, user id or lottery version changes. */
    @Synchronized internal fun updateIdentity(token: String?, userId: Long, lotteryVersion: String? = lotteryVersionValue) {
        // Normalizing before the comparison means the change check and the stored value use the
        // same form.
        val normalizedVersion = LotteryVersionPolicy.normalize(lotteryVersion)
        if (tokenValue != token || uidValue != userId ||
            lotteryVersionValue != normalizedVersion
        ) {
            identityEpoch.incrementAndGet()
        }
        tokenValue = token
        uidValue = userId
        lotteryVersionValue = normalizedVersion
    }

    /** Startup-only restore. Preferences are not consulted after init. */
    @Synchronized fun init(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        updateIdentity(
            prefs.getString(KEY_TOKEN, null),
            prefs.getLong(KEY_UID, 0L),
            prefs.getString(KEY_LOTTERY_VERSION, "unknown"),
        )
        // The name is restored apart from updateIdentity, so a name change on its own never bumps
        // the revision.
        nameValue = prefs.getString(KEY_NAME, null)
    }

    fun token(): String? = tokenValue

    fun userId(): Long = uidValue

    fun userName(): String? = nameValue

    /**
     * Passes "unknown" as the lottery version, so a different previously stored version is
     * replaced and the revision is bumped.
     */
    @Synchronized fun save(ctx: Context, token: String, userId: Long, displayName: String?) {
        save(ctx, token, userId, displayName, "unknown")
    }

    @Synchronized fun save(
        ctx: Context,
        token: String,
        userId: Long,
        displayName: String?,
        lotteryVersion: String?,
    ) {
        // This write is unconditional, with no revision check or token validation.
        updateIdentity(token, userId, lotteryVersion)
        nameValue = displayName
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_UID, userId)
            .putString(KEY_NAME, displayName)
            .putString(KEY_LOTTERY_VERSION, lotteryVersionValue)
            .apply()
    }

    @Synchronized fun clear(ctx: Context) {
        // Signing out bumps the revision whenever someone was signed in, so every earlier Snapshot
        // becomes stale.
        updateIdentity(null, 0L, "unknown")
        nameValue = null
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_TOKEN).remove(KEY_UID).remove(KEY_NAME).remove(KEY_LOTTERY_VERSION).apply()
    }

    /** Clears only when the rejected token is still the current one. */
    @Synchronized fun clearIfCurrent(ctx: Context, rejectedToken: String?): Boolean {
        // A null or blank rejected token never clears, even when the current token is also null.
        if (rejectedToken.isNullOrBlank() || tokenValue != rejectedToken) return false
        clear(ctx)
        return true
    }

    /** Pure mutation boundary: persistence is attempted only after currentness check. */
    @Synchronized internal fun updateIfCurrent(
        expectedRevision: Long,
        token: String?,
        userId: Long,
        displayName: String?,
        persist: (Snapshot) -> Unit = {},
    ): WriteResult = updateIfCurrent(
        expectedRevision,
        token,
        userId,
        displayName,
        if (token == tokenValue && userId == uidValue) lotteryVersionValue else "unknown",
        persist,
    )

    /**
     * The lock is held across the check, the update and persist, so no other write can land in
     * between; the persist callback runs under this lock.
     */
    @Synchronized internal fun updateIfCurrent(
        expectedRevision: Long,
        token: String?,
        userId: Long,
        displayName: String?,
        lotteryVersion: String?,
        persist: (Snapshot) -> Unit = {},
    ): WriteResult {
        // For example, a caller that captured revision 3 is refused once a sign-out has moved the
        // epoch to 4.
        if (expectedRevision < 0L || expectedRevision != identityEpoch.get()) {
            return WriteResult(false, "STALE_IDENTITY", snapshot())
        }
        // Only two command shapes pass: a non-blank token with a positive id, or a null token with
        // id 0. A blank token with id 5, or a null token with id 7, is INVALID_COMMAND.
        val validAuthenticated = token != null && token.isNotBlank() && userId > 0L
        val validSignedOut = token == null && userId == 0L
        if (!validAuthenticated && !validSignedOut) {
            return WriteResult(false, "INVALID_COMMAND", snapshot())
        }
        updateIdentity(token, userId, lotteryVersion)
        nameValue = if (token == null) null else displayName
        // The snapshot is taken after the update, so the caller gets the new revision for its next
        // conditional write.
        val current = snapshot()
        persist(current)
        return WriteResult(true, "APPLIED", current)
    }

    /**
     * The four-argument overload keeps the current lottery version only when token and user id are
     * unchanged; otherwise it passes "unknown".
     */
    fun saveIfCurrent(
        ctx: Context,
        token: String,
        userId: Long,
        displayName: String?,
        expectedRevision: Long,
    ): WriteResult = updateIfCurrent(expectedRevision, token, userId, displayName) {
        persist(ctx, it)
    }

    fun saveIfCurrent(
        ctx: Context,
        token: String,
        userId: Long,
        displayName: String?,
        lotteryVersion: String?,
        expectedRevision: Long,
    ): WriteResult = updateIfCurrent(
        expectedRevision, token, userId, displayName, lotteryVersion,
    ) { persist(ctx, it) }

    /**
     * With a null token and id 0, the lottery version is kept only if the store is already signed
     * out. persist then removes all four keys.
     */
    fun clearIfCurrent(ctx: Context, expectedRevision: Long): WriteResult =
        updateIfCurrent(expectedRevision, null, 0L, null) { persist(ctx, it) }

    @Synchronized internal fun legacyUpdate(
        token: String,
        userId: Long,
        displayName: String?,
        persist: (Snapshot) -> Unit = {},
    ): WriteResult {
        // A stored non-null token and matching user id stand in for a revision.
        if (tokenValue == null || tokenValue != token || uidValue != userId) {
            return WriteResult(false, "LEGACY_IDENTITY_MISMATCH", snapshot())
        }
        // Passing the current epoch under the same lock means the revision check passes. The
        // matching identity keeps the current lottery version, so only the display name may
        // change.
        return updateIfCurrent(identityEpoch.get(), token, userId, displayName, persist)
    }

    /** Applies only when token and user id match the current identity; no revision is required. */
    fun saveLegacyCurrent(
        ctx: Context,
        token: String,
        userId: Long,
        displayName: String?,
    ): WriteResult = legacyUpdate(token, userId, displayName) { persist(ctx, it) }

    /**
     * A signed-out snapshot removes every key; any other snapshot writes all four values, so
     * storage matches what the caller received.
     */
    private fun persist(ctx: Context, current: Snapshot) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (current.token == null) {
            editor.remove(KEY_TOKEN).remove(KEY_UID).remove(KEY_NAME).remove(KEY_LOTTERY_VERSION)
        } else {
            editor.putString(KEY_TOKEN, current.token)
                .putLong(KEY_UID, current.userId)
                .putString(KEY_NAME, current.userName)
                .putString(KEY_LOTTERY_VERSION, current.lotteryVersion)
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply()
    }
}
