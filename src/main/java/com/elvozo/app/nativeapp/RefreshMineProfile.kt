/*
 * Fetches the account-center profile and copies its name, ID, code and avatar into the activity's
 * mine fields, then redraws if the mine tab is showing. Identity is checked after the request and
 * again after the avatar load, so a switched account never receives another account's data.
 */
package com.elvozo.app.nativeapp

import android.util.Log
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.refreshMineProfile(account: AuthStore.Snapshot) {
        try {
            // A non-object response or a missing user returns early, keeping the old fields and
            // skipping the redraw.
            val response = ChatGraph.api.call("/api/business/account-center") as? JSONObject ?: return
            val user = response.optJSONObject("user") ?: return
            // 请求期间账号可能已切换，此时不写入旧账号资料。
            if (!AuthStore.isCurrentIdentity(account)) return
            val name = user.optString("displayName").ifBlank { account.userName.orEmpty() }
            // Falls back to username when elvozoId is blank.
            val code = user.optString("elvozoId").ifBlank { user.optString("username") }
            // 后端显式返回 null 时 optString 会得到字面量 "null"，因此按空处理。
            val avatarUrl = if (user.isNull("avatarUrl")) "" else user.optString("avatarUrl")
            // A failed avatar load gives a null avatar instead of aborting the refresh.
            val avatar = avatarUrl.takeIf { it.isNotBlank() }?.let { runCatching { loadMineAvatar(it) }.getOrNull() }
            if (!AuthStore.isCurrentIdentity(account)) return
            mineDisplayName = name
            // 非正数的 ID 回退到当前登录账号的 ID。
            mineAccountId = user.optLong("id", account.userId).takeIf { it > 0L } ?: account.userId
            mineAccountCode = code
            mineAvatar = avatar
            // 仅在仍停留在“我的”页时重绘。
            if (tab == "我的") render()
        } catch (cancelled: CancellationException) {
            // Rethrown so the generic handler below cannot swallow coroutine cancellation.
            throw cancelled
        } catch (exception: Exception) {
            // 资料拉取失败时记录原因，保持本地昵称/ID。
            Log.w("NativeMarketingMine", "account center failed", exception)
            if (AuthStore.isCurrentIdentity(account) && tab == "我的") render()
        }
    }
