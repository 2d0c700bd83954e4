/*
 * Keeps text drafts keyed by string; get() turns a missing key into an empty string, and failed()
 * applies the auth-rejection rule to a status code.
 */
package com.elvozo.app.chat.ui

/**
 * 仅保存在内存中的纯文本草稿。
 *
 * 服务端以 401 或 403 拒绝请求时，调用 clear() 清空所有草稿。
 */
class NativeUserDrafts {
    private val values = mutableMapOf<String, String>()

    fun get(key: String): String = values[key].orEmpty()

    fun put(key: String, value: String) {
        values[key] = value
    }

    fun remove(key: String) {
        values -= key
    }

    fun clear() = values.clear()

    fun failed(http: Int) {
        if (http == 401 || http == 403) clear()
    }
}
