/*
 * Holds the operating identity that a recommendation screen was opened with, taken from intent
 * extras or the remembered selection, along with the login snapshot. current checks that neither
 * has changed since then. client copies the identity onto a NativeApiClient, and inherit passes it
 * on to the next screen's intent.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Intent

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity

class NativeRecommendationIdentity(
    private val host: Activity,
    private val login: AuthStore.Snapshot = AuthStore.snapshot()
) {
    private val platform = host.intent.getBooleanExtra("recommendationPlatformOperator", false)
    val id = host.intent.getLongExtra(
        "operating_identity_id",
        OperatingIdentity.rememberedSelection(host)
    )

    /**
     * An id of zero or below falls back to the logged-in user's id.
     */
    val actorId get() = id.takeIf { it > 0 } ?: login.userId

    fun current(): Boolean =
        AuthStore.isCurrentIdentity(login) &&
            (if (platform) id == 0L else OperatingIdentity.rememberedSelection(host) == id)

    fun requireCurrent() {
        check(current()) { "运营身份或登录账号已变化，请重新进入推荐中心" }
    }

    fun client(value: NativeApiClient): NativeApiClient =
        value.apply {
            operatingIdentityId = id
            // Platform mode sends no expected selection, so only the operating id goes to the
            // server.
            expectedOperatingSelection = if (platform) null else id
        }

    fun inherit(intent: Intent): Intent =
        intent.putExtra("operating_identity_id", id)
            .putExtra("recommendationPlatformOperator", platform)

    fun label(): String {
        val value = OperatingIdentity.displayName(id)
            ?: if (id > 0) "运营账号 #$id" else login.userId.toString()
        return "当前操作身份：$value"
    }
}
