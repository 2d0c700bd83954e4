/*
 * Turns a live-API HTTP response into a snapshot of rooms, channels, capabilities and a notice.
 * parse reads fields either under a data object or at the top level. It then hands the room and
 * channel arrays to helpers that skip malformed entries instead of failing. Missing values fall
 * back to defaults; only a body that is not a JSON object throws.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeLiveData {
    fun parse(response: NativeHttpResponse): NativeLiveSnapshot {
        val root = response.json as? JSONObject ?: throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "INVALID_LIVE_RESPONSE", "直播接口响应格式错误")
        )
        val payload = root.optJSONObject("data") ?: root
        val capabilities = payload.optJSONObject("capabilities")
        return NativeLiveSnapshot(
            rooms = rooms(payload.optJSONArray("rooms")),
            channels = channels(payload.optJSONArray("channels")),
            capabilities = NativeLiveCapabilities(
                canHost = capabilities?.optBoolean("canHost", false) == true,
                canManage = capabilities?.optBoolean("canManage", false) == true,
                viewerLimit = (capabilities?.optInt("viewerLimit", 6) ?: 6).coerceAtLeast(1),
                mode = capabilities?.optString("mode").orEmpty().trim(),
                viewerQuestions = capabilities?.optBoolean("viewerQuestions", false) == true,
                mediaRelay = capabilities?.optBoolean("mediaRelay", false) == true,
                roomQuestionFeed = capabilities?.optBoolean("roomQuestionFeed", false) == true,
                roomMessageControls = capabilities
                    ?.optBoolean("roomMessageControls", false) == true
            ),
            notice = payload.optString("notice").trim()
        )
    }

    private fun rooms(array: JSONArray?): List<NativeLiveRoom> {
        val result = mutableListOf<NativeLiveRoom>()
        // A missing array yields an empty list, not an error.
        if (array == null) return result
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optLong("id", 0)
            val title = item.optString("title").trim()
            // Rooms without a positive id or without a non-blank title are dropped; the other
            // fields may be empty strings.
            if (id <= 0 || title.isBlank()) continue
            result.add(
                NativeLiveRoom(
                    id = id,
                    channelKey = item.optString("channelKey").trim(),
                    channelName = item.optString("channelName").trim(),
                    title = title,
                    announcement = item.optString("announcement").trim(),
                    hostName = item.optString("hostName").trim(),
                    status = item.optString("status").trim(),
                    viewerLimit = item.optInt("viewerLimit", 6).coerceAtLeast(1),
                    viewerCount = item.optInt("viewerCount", 0).coerceAtLeast(0),
                    isHost = item.optBoolean("isHost", false),
                    canManage = item.optBoolean("canManage", false),
                    mediaRelay = item.optBoolean("mediaRelay", false)
                )
            )
        }
        return result
    }

    private fun channels(array: JSONArray?): List<NativeLiveChannel> {
        val result = mutableListOf<NativeLiveChannel>()
        if (array == null) return result
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val key = item.optString("key").trim()
            val name = item.optString("name").trim()
            // A channel needs both a key and a name; entries with either one blank are skipped.
            if (key.isNotBlank() && name.isNotBlank()) result.add(NativeLiveChannel(key, name))
        }
        return result
    }
}
