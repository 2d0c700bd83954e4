/*
 * Validates a picked avatar file in the cache directory and shows it as pending.
 */
package com.elvozo.app.chat.ui

import android.widget.FrameLayout
import android.widget.TextView
import java.io.File

/**
 * Canonicalizing resolves .. segments before the parent check, and a failed check throws
 * IllegalStateException before the previous file is deleted.
 */
internal fun NativeMemberProfileActivity.applyAvatarPath(path: String) { val source = File(path).canonicalFile; check(source.parentFile == cacheDir.canonicalFile && source.name.startsWith("profile-avatar-") && source.isFile) { "头像文件无效，请重新选择" }; avatarFile?.delete(); avatarFile = source; avatarPreview.removeAllViews(); avatarPreview.addView(avatar(true), FrameLayout.LayoutParams(-1, -1)); (avatarPreview.tag as TextView).text = "已选择新头像，保存后生效" }
