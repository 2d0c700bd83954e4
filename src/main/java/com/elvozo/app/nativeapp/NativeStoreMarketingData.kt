/*
 * Turns two marketing listing responses into at most three NativeMarketingRecentProject rows each,
 * and formats those rows for display. parseTasks reads a bare array of tasks, and parseProjects
 * reads a data.items envelope. projectDetail tells the two apart by version, because tasks carry 0
 * and projects must carry at least 1. Every shape problem ends in invalid, so callers get one
 * DECODE error code for any malformed payload.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeStoreMarketingData {
    const val PROJECTS_PATH = "/api/business/marketing-creation/v1/projects?page=0"

    fun parseTasks(value: Any): List<NativeMarketingRecentProject> {
        val items = value as? JSONArray
            ?: invalid("最近任务响应格式错误")
        // Only the first three rows are checked, so a blank id or status in a later row is never
        // seen.
        return NativeProfessionalMarketingData.rows(items).take(3).map { item ->
            val id = item.optString("id")
            val state = item.optString("status")
            if (id.isBlank() || state.isBlank()) invalid("最近任务字段不完整")
            val proposal = item.optJSONObject("result")
            // The title falls back from result.title to settings.title to a fixed label, and blank
            // strings count as missing.
            val title = proposal?.optString("title")?.takeIf { it.isNotBlank() }
                ?: item.optJSONObject("settings")?.optString("title")?.takeIf { it.isNotBlank() }
                ?: "专业营销任务"
            NativeMarketingRecentProject(
                id,
                title,
                NativeProfessionalMarketingData.status(item),
                0,
                item.optString("updatedAt"),
            )
        }
    }

    fun parseProjects(response: NativeHttpResponse): List<NativeMarketingRecentProject> {
        val root = response.json as? JSONObject ?: invalid("最近工程响应格式错误")
        val data = root.optJSONObject("data") ?: invalid("最近工程缺少data响应字段")
        val items = data.optJSONArray("items") ?: invalid("最近工程缺少items响应字段")
        // Every item is validated before take(3), so a broken fourth item still fails the whole
        // list.
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: invalid("最近工程条目格式错误")
                val id = item.optString("id").trim()
                val title = item.optString("title").trim()
                val state = item.optString("state").trim()
                val version = item.optLong("version", 0)
                val updatedAt = item.optString("updatedAt").trim()
                if (id.isBlank() || title.isBlank() || state.isBlank() || version < 1 || updatedAt.isBlank()) {
                    invalid("最近工程条目字段不完整")
                }
                add(NativeMarketingRecentProject(id, title, state, version, updatedAt))
            }
        }.take(3)
    }

    fun projectDetail(project: NativeMarketingRecentProject): String {
        // Tasks show their status text unchanged, while projects get a version prefix: version 3
        // gives "v3 · " followed by the state label.
        return if (project.version == 0L) {
            project.state
        } else {
            "v${project.version} · ${NativeMarketingCreationPolicy.projectStateLabel(project.state)}"
        }
    }

    fun catalogState(
        loading: Boolean,
        error: String,
        hasCatalog: Boolean,
    ): NativeMarketingCatalogState = when {
        loading -> NativeMarketingCatalogState.LOADING
        error.isNotBlank() -> NativeMarketingCatalogState.ERROR
        hasCatalog -> NativeMarketingCatalogState.READY
        else -> NativeMarketingCatalogState.EMPTY
    }

    private fun invalid(message: String): Nothing = throw NativeApiException(
        NativeErrorState(
            NativeErrorKind.DECODE,
            "INVALID_MARKETING_PROJECTS",
            message,
        ),
    )
}
