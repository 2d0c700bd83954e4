/*
 * Holds one recommendation record as an immutable Kotlin data class, so equals, hashCode, copy and
 * componentN are generated from its constructor properties in declaration order.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

/**
 * Callers must pass the first sixteen properties, and the rest fall back to their defaults. copy()
 * is shallow, so every copy shares the same mutable authorProfile JSONObject, and a change to it
 * shows in all of them.
 */
data class NativeRecommendationItem(
    val id: Long,
    val lottery: String,
    val issue: String,
    val title: String,
    val numbers: String,
    val content: String,
    val sourceType: String,
    val playKey: String,
    val sport: String,
    val resultStatus: String,
    val hitCount: Int,
    val priceCoins: Int,
    val unlocked: Boolean,
    val createdAt: String,
    val eventStartAt: String,
    val riskNotice: String,
    val authorName: String = "",
    val conditionText: String = "",
    val status: String = "approved",
    val reviewNote: String = "",
    val resultLabel: String = "等待开奖",
    val revisionRequested: Boolean = false,
    val rawJson: String = "",
    val contentVersion: Int = 1,
    val reviewVersion: Int = 0,
    val reviewUnread: Boolean = false,
    val authorId: Long = 0L,
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val commentCount: Int = 0,
    val supportCount: Int = 0,
    val authorProfile: JSONObject? = null
)
