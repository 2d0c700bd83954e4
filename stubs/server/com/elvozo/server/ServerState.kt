/*
 * SERVER REPLACEMENT: the in-memory state of the stand-in server (see ElvozoServer). Accounts with
 * salted PBKDF2 password hashes, random session tokens, the SMS codes it issues, operating
 * identities, stores with invite codes, referral links, friendships, OAuth credentials it issued in
 * the place of WeChat/QQ, account preferences and published app releases. Each area keeps its own
 * further state in a part of its own (`part { AreaState() }`).
 *
 * Handlers run under synchronized(state); the methods here are synchronized too, so a test may call
 * them from its own thread.
 */
package com.elvozo.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class User(val id: Long, var displayName: String) {
    var username: String? = null
    var phone: String? = null
    internal var passwordHash: String? = null
    /** user, owner, system_admin … */
    var role: String = "user"
    /** active, restricted, deleted */
    var status: String = "active"
    /** real for an account; operating for an identity that accounts act as. */
    var identityKind: String = "real"
    var lotteryVersion: String = "unknown"
    var avatarUrl: String? = null
    var elvozoId: String? = null
    /** Accounts that may act as this identity (X-Elvozo-Identity). */
    val operators: MutableSet<Long> = LinkedHashSet()
    /** Account preferences, as /account/preferences stores them. */
    var preferences: JSONObject = JSONObject()
    /** Consent flags given at registration. */
    val consents: JSONObject = JSONObject()
    /** The referral link the account registered through. */
    var referralToken: String? = null
    var createdAt: Long = 0L
    val hasPassword: Boolean get() = passwordHash != null
}

class Session(val token: String, val userId: Long, val createdAt: Long) {
    /** code and message a revoked session answers with (e.g. SESSION_REPLACED). */
    var revoked: Pair<String, String>? = null
}

class SmsCode(val phone: String, val purpose: String, val code: String, val expiresAt: Long)

class Store(val id: Long, var name: String, var ownerId: Long, val inviteCode: String) {
    /** Customers bound to the store (by invite code or referral link). */
    val customers: MutableSet<Long> = LinkedHashSet()
}

class ReferralLink(
    val token: String,
    /** store or platform */
    val serviceKind: String,
    val serviceName: String,
    val ownerId: Long,
    val storeId: Long?,
    val expiresAt: Long?,
) {
    var active: Boolean = true
    val registeredUserIds: MutableList<Long> = ArrayList()
}

class Friendship(val id: Long, val userLowId: Long, val userHighId: Long, var status: String, val requesterId: Long)

/** A credential the server issued in the place of WeChat (code) or QQ (access token). */
class OAuthCredential(val provider: String, val credential: String, val openId: String, val nickname: String)

/** A pending social login that needs a phone: what phone/complete finishes. */
class SocialTicket(
    val ticket: String,
    val provider: String,
    val openId: String,
    val nickname: String,
    val referralToken: String?,
    val expiresAt: Long,
)

class Release(val versionCode: Int, val versionName: String, val notes: String, val apk: ByteArray) {
    val fileName: String = "elvozo-$versionCode.apk"
    val apkPath: String get() = "/downloads/$fileName"
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
}

class ServerState {
    /** The server's clock; a test may replace it to move time (e.g. past an SMS code's expiry). */
    @Volatile var clock: () -> Long = System::currentTimeMillis
    fun now(): Long = clock()

    private val random = SecureRandom()
    private val ids = HashMap<String, AtomicLong>()
    private val parts = HashMap<Class<*>, Any>()

    val users = LinkedHashMap<Long, User>()
    val sessions = HashMap<String, Session>()
    val smsCodes = HashMap<String, SmsCode>()
    val stores = LinkedHashMap<Long, Store>()
    val referralLinks = LinkedHashMap<String, ReferralLink>()
    val friendships = ArrayList<Friendship>()
    val oauthCredentials = HashMap<String, OAuthCredential>()
    /** "provider:openId" → account id. */
    val socialLinks = HashMap<String, Long>()
    val socialTickets = HashMap<String, SocialTicket>()
    val releases = ArrayList<Release>()

    /** The state of one area, created on first use: `val ServerState.chat get() = part { ChatState() }`. */
    @Synchronized fun <T : Any> part(type: Class<T>, create: () -> T): T =
        type.cast(parts.getOrPut(type) { create() })

    inline fun <reified T : Any> part(noinline create: () -> T): T = part(T::class.java, create)

    /** Next id of a kind ("user", "store", "message" …); each kind counts on its own from 1000. */
    @Synchronized fun newId(kind: String): Long = ids.getOrPut(kind) { AtomicLong(1000) }.incrementAndGet()

    @Synchronized fun randomHex(bytes: Int = 16): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- accounts ----

    /**
     * Creates an account. [login] is the phone when it looks like one (11 digits from 1[3-9]), else
     * the username. A null or empty [password] leaves the account without one.
     */
    @Synchronized fun createUser(
        login: String,
        password: String?,
        displayName: String,
        role: String = "user",
        lotteryVersion: String = "dual",
    ): User {
        val isPhone = login.matches(PHONE)
        require(if (isPhone) userByPhone(login) == null else userByUsername(login) == null) { "account exists: $login" }
        val user = User(newId("user"), displayName)
        if (isPhone) user.phone = login else user.username = login
        user.role = role
        user.lotteryVersion = lotteryVersion
        user.createdAt = now()
        user.elvozoId = "ez${user.id}"
        if (!password.isNullOrEmpty()) setPassword(user, password)
        users[user.id] = user
        return user
    }

    /** An operating identity that [operatorId]'s account may act as. */
    @Synchronized fun createIdentity(operatorId: Long, displayName: String): User {
        val identity = User(newId("user"), displayName)
        identity.identityKind = "operating"
        identity.createdAt = now()
        identity.operators += operatorId
        users[identity.id] = identity
        return identity
    }

    @Synchronized fun user(id: Long): User? = users[id]
    @Synchronized fun userByPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone }
    @Synchronized fun userByUsername(name: String): User? =
        users.values.firstOrNull { it.username != null && it.username.equals(name, ignoreCase = true) }

    /** A phone, a username or an Elvozo id. */
    @Synchronized fun userByLogin(login: String): User? = userByPhone(login) ?: userByUsername(login)
        ?: users.values.firstOrNull { it.identityKind == "real" && it.elvozoId == login }

    @Synchronized fun setPassword(user: User, password: String) {
        val salt = ByteArray(16).also(random::nextBytes)
        user.passwordHash = "pbkdf2:$ITERATIONS:${hex(salt)}:${hex(pbkdf2(password, salt, ITERATIONS))}"
    }

    @Synchronized fun checkPassword(user: User, password: String): Boolean {
        val parts = user.passwordHash?.split(':') ?: return false
        return MessageDigest.isEqual(pbkdf2(password, unhex(parts[2]), parts[1].toInt()), unhex(parts[3]))
    }

    /** The user as /me and the login replies give it. */
    @Synchronized fun userJson(user: User): JSONObject = JSONObject()
        .put("id", user.id)
        .put("displayName", user.displayName)
        .put("username", user.username ?: JSONObject.NULL)
        .put("elvozoId", user.elvozoId ?: JSONObject.NULL)
        .put("role", user.role)
        .put("roles", JSONArray().put(user.role))
        .put("status", user.status)
        .put("identityKind", user.identityKind)
        .put("lotteryVersion", user.lotteryVersion)
        .put("avatarUrl", user.avatarUrl ?: JSONObject.NULL)
        .put("phoneMasked", user.phone?.let { it.take(3) + "****" + it.takeLast(4) } ?: JSONObject.NULL)
        .put("hasPassword", user.hasPassword)
        .put("storeIds", JSONArray(stores.values.filter { it.ownerId == user.id }.map { it.id }))

    // ---- sessions ----

    @Synchronized fun createSession(user: User): String {
        val token = randomHex(32)
        sessions[token] = Session(token, user.id, now())
        return token
    }

    @Synchronized fun session(token: String): Session? = sessions[token]

    @Synchronized fun liveUser(token: String): User? =
        sessions[token]?.takeIf { it.revoked == null }?.let { users[it.userId] }?.takeIf { it.status != "deleted" }

    /** Ends every live session of [userId]; they then answer 401 with [code]/[message]. */
    @Synchronized fun revokeSessions(
        userId: Long,
        code: String = "SESSION_REPLACED",
        message: String = "账号已在其他设备登录，请重新登录",
    ) {
        sessions.values.filter { it.userId == userId && it.revoked == null }.forEach { it.revoked = code to message }
    }

    // ---- SMS codes ----

    /** Issues a fresh 6-digit code for phone+purpose, replacing the one before; valid 10 minutes. */
    @Synchronized fun issueSmsCode(phone: String, purpose: String): SmsCode {
        val code = SmsCode(phone, purpose, "%06d".format(random.nextInt(1_000_000)), now() + SMS_VALIDITY_MS)
        smsCodes["$purpose:$phone"] = code
        return code
    }

    /** Checks and uses up the code; fails with SMS_CODE_INVALID or SMS_CODE_EXPIRED. */
    @Synchronized fun consumeSmsCode(phone: String, purpose: String, code: String) {
        val issued = smsCodes["$purpose:$phone"] ?: fail(400, "SMS_CODE_INVALID", "验证码错误，请重新获取")
        if (issued.expiresAt <= now()) {
            smsCodes.remove("$purpose:$phone")
            fail(400, "SMS_CODE_EXPIRED", "验证码已过期，请重新获取")
        }
        if (issued.code != code) fail(400, "SMS_CODE_INVALID", "验证码错误，请核对后重试")
        smsCodes.remove("$purpose:$phone")
    }

    // ---- stores, referrals, friends ----

    /** A store owned by [ownerId]; a plain user becomes an owner. */
    @Synchronized fun createStore(ownerId: Long, name: String): Store {
        val owner = users[ownerId] ?: error("no user $ownerId")
        val store = Store(newId("store"), name, ownerId, randomHex(4).uppercase())
        stores[store.id] = store
        if (owner.role == "user") owner.role = "owner"
        return store
    }

    @Synchronized fun storeByInviteCode(code: String): Store? =
        stores.values.firstOrNull { it.inviteCode.equals(code.trim(), ignoreCase = true) }

    /** Binds [userId] to the store as a customer and makes them friends with its owner. */
    @Synchronized fun bindStore(userId: Long, store: Store) {
        if (store.ownerId == userId) return
        store.customers += userId
        makeFriends(store.ownerId, userId)
    }

    /** A referral link of a store (serviceKind store) or, with no store, of the platform. */
    @Synchronized fun createReferralLink(ownerId: Long, storeId: Long? = null, expiresAt: Long? = null): ReferralLink {
        val store = storeId?.let { stores[it] ?: error("no store $it") }
        val link = ReferralLink(
            randomHex(16),
            if (store != null) "store" else "platform",
            store?.name ?: "平台帮助中心",
            ownerId,
            store?.id,
            expiresAt,
        )
        referralLinks[link.token] = link
        return link
    }

    /** The link when it is known, active and not expired. */
    @Synchronized fun validReferralLink(token: String): ReferralLink? =
        referralLinks[token]?.takeIf { it.active && (it.expiresAt == null || it.expiresAt > now()) }

    /** Registration through a link: the store binding or, for the platform, a friend of its owner. */
    @Synchronized fun applyReferral(user: User, link: ReferralLink) {
        user.referralToken = link.token
        link.registeredUserIds += user.id
        val store = link.storeId?.let { stores[it] }
        if (store != null) bindStore(user.id, store) else if (link.ownerId != user.id) makeFriends(link.ownerId, user.id)
    }

    @Synchronized fun friendship(a: Long, b: Long): Friendship? =
        friendships.firstOrNull { it.userLowId == minOf(a, b) && it.userHighId == maxOf(a, b) }

    /** Makes [a] and [b] friends (accepting a pending request between them). */
    @Synchronized fun makeFriends(a: Long, b: Long): Friendship {
        val existing = friendship(a, b)
        if (existing != null) {
            existing.status = "accepted"
            return existing
        }
        return Friendship(newId("friendship"), minOf(a, b), maxOf(a, b), "accepted", a).also { friendships += it }
    }

    // ---- OAuth in the place of WeChat / QQ ----

    /**
     * What WeChat (provider "wechat": an authorization code) or QQ ("qq": an access token) would
     * hand the app for the account [openId]. The app-login endpoints accept only credentials issued
     * here, once each.
     */
    @Synchronized fun issueOAuthCredential(provider: String, openId: String, nickname: String): String {
        require(provider == "wechat" || provider == "qq")
        val credential = randomHex(16)
        oauthCredentials["$provider:$credential"] = OAuthCredential(provider, credential, openId, nickname)
        return credential
    }

    // ---- releases ----

    /** Publishes an APK as the latest release (app-release.json and /downloads/…). */
    @Synchronized fun publishRelease(versionCode: Int, versionName: String, notes: String, apk: ByteArray): Release =
        Release(versionCode, versionName, notes, apk).also { releases += it }

    @Synchronized fun latestRelease(): Release? = releases.maxByOrNull { it.versionCode }

    companion object {
        val PHONE = Regex("^1[3-9]\\d{9}$")
        const val SMS_VALIDITY_MS = 600_000L
        private const val ITERATIONS = 10_000

        private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
