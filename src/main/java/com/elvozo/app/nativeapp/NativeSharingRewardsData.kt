/*
 * Turns a sharing-rewards JSON response into a NativeSharingRewards value. The response overload
 * requires the body to be a JSON object. The object overload then reads the settings, the summary
 * totals and the reward records.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal object NativeSharingRewardsData {
    fun parse(response: NativeHttpResponse): NativeSharingRewards {
        // A body that is not a JSON object fails at once with an IllegalStateException carrying
        // this message.
        val root = response.json as? JSONObject ?: error("分享提成响应格式错误")
        return parse(root)
    }

    fun parse(root: JSONObject): NativeSharingRewards {
        // The payload may be wrapped in a "data" object or sent bare.
        val data = root.optJSONObject("data") ?: root
        // summary, records, unit, recordLimit and each record's points fields are required, and
        // get calls throw JSONException when they are absent; opt fields fall back to defaults
        // instead.
        val summary = data.getJSONObject("summary")
        val recordsJson = data.getJSONArray("records")
        return NativeSharingRewards(
            referralCode = data.optString("referralCode"),
            pointsPerInvite = data.optLong("pointsPerInvite", 0L),
            pointsPer100Yuan = data.optLong("pointsPer100Yuan", 0L),
            unit = data.getString("unit"),
            rewardedInvites = summary.getLong("rewardedInvites"),
            totalPoints = summary.getLong("totalPoints"),
            monthPoints = summary.getLong("monthPoints"),
            recordLimit = data.getInt("recordLimit"),
            records = List(recordsJson.length()) { index ->
                val item = recordsJson.getJSONObject(index)
                NativeSharingRewardRecord(
                    inviteeName = item.optString("inviteeName", "新用户"),
                    points = item.getLong("points"),
                    balanceAfter = item.getLong("balanceAfter"),
                    createdAt = item.optString("createdAt")
                )
            }
        )
    }
}
