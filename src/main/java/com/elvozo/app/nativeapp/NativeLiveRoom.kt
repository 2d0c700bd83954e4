/*
 * Holds one live room's identity, display text, status, viewer counts and caller permissions;
 * mediaRelay defaults to false.
 */
package com.elvozo.app.nativeapp

data class NativeLiveRoom(
    val id: Long,
    val channelKey: String,
    val channelName: String,
    val title: String,
    val announcement: String,
    val hostName: String,
    val status: String,
    val viewerLimit: Int,
    val viewerCount: Int,
    val isHost: Boolean,
    val canManage: Boolean,
    val mediaRelay: Boolean = false,
)
