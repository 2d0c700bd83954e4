/*
 * Supplies articles bundled in the app's assets as free, already-purchased products. The list is
 * parsed once and cached for the life of the process, and find scans it by id.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

internal object NativeLearningLocalArticles {
    @Volatile private var cache: List<NativeLearningProduct>? = null

    /**
     * The volatile read skips the lock once the list is cached, and the second check inside the
     * lock keeps two threads from both parsing the file.
     */
    fun all(context: Context): List<NativeLearningProduct> = cache ?: synchronized(this) {
        cache ?: loadArticles(context).also { cache = it }
    }

    fun find(context: Context, id: Long): NativeLearningProduct? =
        all(context).firstOrNull { it.id == id }

    private fun loadArticles(context: Context): List<NativeLearningProduct> {
        // A missing or malformed asset yields an empty list, and that empty list is cached like
        // any other result.
        val array = runCatching {
            val source = context.applicationContext.assets.open("learning-local-articles.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(source).optJSONArray("articles") ?: JSONArray()
        }.getOrDefault(JSONArray())
        val result = mutableListOf<NativeLearningProduct>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val content = item.optString("content")
            // Runs of whitespace collapse to single spaces, and the first 110 characters become
            // the summary.
            val summary = content.replace(Regex("\\s+"), " ").trim().take(110)
            // Ids count down from -1 by position, so the article at index 2 gets -3.
            result.add(NativeLearningProduct(
                id = -(index + 1L),
                productType = "article",
                title = item.optString("title").ifBlank { "未命名文章" },
                summary = summary,
                content = content,
                priceCoins = 0,
                coverUrl = null,
                mediaUrl = null,
                purchased = true,
                canPurchase = false,
                sdReady = false,
                createdAt = item.optString("date"),
                updatedAt = item.optString("date"),
            ))
        }
        return result
    }
}
