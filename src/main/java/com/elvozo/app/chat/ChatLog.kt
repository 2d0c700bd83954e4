/*
 * Writes IM debug messages to logcat under one fixed tag at debug, warning or error level.
 */
package com.elvozo.app.chat

import android.util.Log

/**
 * IM 调试日志，统一使用 logcat Tag "ChatDbg"，可用 `adb logcat -s ChatDbg` 过滤。
 */
object ChatLog {
    private const val TAG = "ChatDbg"
    fun d(msg: String) { Log.d(TAG, msg) }
    fun w(msg: String) { Log.w(TAG, msg) }
    fun e(msg: String, t: Throwable? = null) { Log.e(TAG, msg, t) }
}
