/*
 * Holds a group announcement's content and version number, along with its confirmation and
 * management flags.
 */
package com.elvozo.app.chat.ui

data class NativeGroupAnnouncement(
    val title: String,
    val text: String,
    val imageUrl: String,
    val linkUrl: String,
    val version: Int,
    val confirmRequired: Boolean,
    val confirmed: Boolean,
    val canManage: Boolean,
)
