/*
 * Lists the live message modes, each with a key, a label and a prompt.
 */
package com.elvozo.app.nativeapp

enum class NativeLiveMessageMode(val key: String, val label: String, val prompt: String) {
    DANMAKU("danmaku", "弹幕", "发送公开弹幕"),
    PRIVATE("private", "私下", "仅本人和主播可见"),
    PUBLIC("public", "公开", "提问（全场可见）")
}
