/*
 * Tells the server that a host ends the room or a viewer leaves it.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeLiveActivity.leaveActiveRoom(refresh: Boolean, room: NativeLiveRoom, role: String) {
    // Request failures are ignored, so the reload below still runs.
    runCatching {
        api.request(
            path = "/api/business/live/rooms/${room.id}/${if (role == "host") "end" else "leave"}",
            method = "POST",
        )
    }
    if (refresh && !isFinishing) loadRooms()
}
