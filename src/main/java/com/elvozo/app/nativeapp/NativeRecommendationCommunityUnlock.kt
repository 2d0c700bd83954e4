/*
 * Posts an unlock for one recommendation, re-fetches it to confirm the lock is gone, then redraws
 * the parent panel's detail and marks both panels unlocked.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import org.json.JSONObject

private suspend fun NativeRecommendationCommunity.unlockRecommendation(
    id: Long,
    parent: NativeRecommendationCommunity.Panel,
    panel: NativeRecommendationCommunity.Panel,
    confirm: Button
) {
    try {
        request("/api/business/recommendations/$id/unlock", "POST", JSONObject())
        val latest = fresh(id)
        // If the result is still locked, this throws, so the catch below re-enables confirm and
        // rethrows.
        if (NativeRecommendationSocialData.locked(latest)) {
            error("解锁结果待核对，请刷新详情")
        }
        parent.content.removeAllViews()
        renderDetail(parent, latest)
        parent.status.text = "已解锁"
        panel.status.text = "已解锁"
        onChanged()
    } catch (e: Exception) {
        // Let the user retry after a failed unlock
        confirm.isEnabled = true
        throw e
    }
}
