/*
 * Carries out an AI tool action against a weakly held Activity on the main dispatcher. The action
 * is resolved to a target first. A target with a draft opens the media or group-buy screen
 * directly. Every other screen is passed to MainActivity.requestFeature.
 */
package com.elvozo.app.chat.ai

import android.app.Activity
import com.elvozo.app.MainActivity
import com.elvozo.app.nativeapp.NativeAiMediaActivity
import com.elvozo.app.nativeapp.NativeGroupBuyActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeAiToolRouter(activity: Activity) : suspend (JSONObject) -> Unit {
    /**
     * The weak reference keeps a pending action from holding a closed page alive; a cleared,
     * finishing or destroyed page makes the action fail.
     */
    private val page = WeakReference(activity)

    override suspend fun invoke(action: JSONObject) {
        // Main.immediate skips the re-dispatch when the caller is already on the main thread.
        withContext(Dispatchers.Main.immediate) {
            val activity = page.get()?.takeUnless { it.isFinishing || it.isDestroyed }
                ?: throw NativeAiFailure("TOOL_UNAVAILABLE", "此功能尚无原生入口")
            val target = NativeAiToolTarget.resolve(action)
            if (target.draft != null) {
                when (target.screen) {
                    "avatar", "ai-video" -> activity.startActivity(
                        NativeAiMediaActivity.intent(activity, target.draft),
                    )
                    "group-register", "group-buy" -> activity.startActivity(
                        NativeGroupBuyActivity.intent(activity, 0L, JSONObject(target.draft)),
                    )
                    else -> throw NativeAiFailure("TOOL_UNAVAILABLE", "此功能尚无原生入口")
                }
                // A draft launch ends the action here, so requestFeature is not also called.
                return@withContext
            }
            // A false return means no screen accepted the name, which is reported as a failure.
            if (!MainActivity.requestFeature(activity, target.screen)) {
                throw NativeAiFailure("TOOL_UNAVAILABLE", "此功能尚无原生入口")
            }
        }
    }
}
