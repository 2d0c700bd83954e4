/*
 * Pairs each trend-relation number source with a string key and a display label.
 */
package com.elvozo.app.nativeapp

enum class NativeTrendRelationSource(val key: String, val label: String) {
    UNIVERSE("universe", "理论全空间"),
    RESULTS("results", "号码工具结果"),
    CUSTOM("custom", "自定义号码集"),
    LATEST("latest", "最新开奖号")
}
