/*
 * Holds the minimum gap between preview captures and the upload path for each room.
 */
@file:JvmName("NativeLivePreviewPublisherKt")

package com.elvozo.app.nativeapp

const val LIVE_PREVIEW_INTERVAL_MS = 700L

fun livePreviewPath(roomId: Long) =
    "/api/business/live/rooms/$roomId/preview"
