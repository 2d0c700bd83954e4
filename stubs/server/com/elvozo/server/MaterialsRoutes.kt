/*
 * SERVER REPLACEMENT: the shared marketing-materials catalogue and the store template drafts
 * (NativeMaterialsActivity, NativeStoreMarketingActivity). The catalogue is data below (four
 * groups, their items and the twenty store templates); drafts are kept per store and template
 * with an optimistic version, and only the store's owner may read or write them.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

class TemplateDraft(val draft: JSONObject, val version: Long)

class MaterialsState {
    /** "storeId:templateId" → the saved draft. */
    val drafts = HashMap<String, TemplateDraft>()
}

val ServerState.materials: MaterialsState get() = part { MaterialsState() }

private fun strings(vararg values: String) = JSONArray(values.toList())

private val materialGroups = listOf(
    Triple("copy", "文案", listOf("开业", "开奖", "节日")),
    Triple("media", "宣传图片", listOf("开奖海报", "门店宣传")),
    Triple("sticker", "贴图", listOf("祝福", "提示")),
    Triple("emoji", "表情包", listOf("好运", "日常")),
)

/** (group, category, title, description, content or render mark). */
private val materialItems = listOf(
    listOf("copy", "开业", "开业酬宾", "新店开业宣传语", "本店盛大开业，进店即有好礼相送，欢迎街坊邻里光临！"),
    listOf("copy", "开奖", "今晚开奖", "开奖提醒", "今晚开奖，理性购彩，好运常伴。"),
    listOf("copy", "节日", "节日问候", "节日祝福", "佳节同庆，祝您阖家幸福、万事顺意。"),
    listOf("media", "开奖海报", "双色球开奖", "开奖结果海报", "ssq"),
    listOf("media", "门店宣传", "门店形象", "门店宣传海报", ""),
    listOf("sticker", "祝福", "好运连连", "祝福贴图", "福"),
    listOf("sticker", "提示", "理性购彩", "提示贴图", "理"),
    listOf("emoji", "好运", "中奖啦", "好运表情", "喜"),
    listOf("emoji", "日常", "早上好", "日常表情", "早"),
)

private val templateCategories = listOf("开业活动", "开奖提醒", "节日祝福", "门店公告")
private val templateTitles = listOf(
    "盛大开业", "开业酬宾", "新店试营业", "周年店庆", "双色球开奖", "大乐透开奖", "福彩3D开奖", "快乐8开奖",
    "春节祝福", "中秋祝福", "国庆祝福", "元宵祝福", "营业时间调整", "临时闭店", "会员活动", "理性购彩提示",
    "兑奖须知", "新品上架", "招募店员", "感谢光临",
)

private fun materialsCatalog(): JSONObject {
    val items = JSONArray()
    materialItems.forEachIndexed { index, (group, category, title, description, extra) ->
        val item = JSONObject().put("id", "material-${index + 1}").put("enabled", true).put("group", group)
            .put("category", category).put("title", title).put("description", description)
            .put("tools", strings(if (group == "copy") "copy" else "image"))
            .put("resourceUri", "native://materials/material-${index + 1}").put("thumbnailUri", "native://materials/material-${index + 1}/thumb")
            .put("rightsLabel", "平台原创素材").put("privacyLabel", "不含个人信息")
        when (group) {
            "copy" -> item.put("content", extra)
            "media" -> item.put("render", JSONObject().put("game", extra).put("nextDraw", extra.isNotBlank())
                .put("accent", "#FFD166").put("background", "#24465D"))
            else -> item.put("render", JSONObject().put("mark", extra).put("accent", "#FFFFFF").put("background", "#D62F2F"))
        }
        items.put(item)
    }
    val templates = JSONArray()
    templateTitles.forEachIndexed { index, title ->
        templates.put(JSONObject().put("id", "store-template-${index + 1}").put("enabled", true)
            .put("category", templateCategories[index / 5]).put("title", title).put("description", "$title 门店海报模板")
            .put("defaultTitle", title).put("defaultSubtitle", "欢迎光临本店").put("defaultBody", "理性购彩，量力而行。")
            .put("accent", "#D62F2F").put("rightsLabel", "平台原创模板").put("privacyLabel", "不含个人信息"))
    }
    return JSONObject().put("contractVersion", 1).put("catalogVersion", "materials-1")
        .put("groups", JSONArray(materialGroups.map { (key, label, categories) ->
            JSONObject().put("key", key).put("label", label).put("categories", JSONArray(categories))
                .put("tools", strings(if (key == "copy") "copy" else "image"))
        }))
        .put("items", items).put("storeTemplates", templates)
}

fun ElvozoServer.installMaterialsRoutes() {
    val base = "/api/business/marketing-materials/v1"
    fun ownStore(call: Call, storeId: Long): Store {
        val me = call.requireUser()
        val store = state.stores[storeId] ?: fail(404, "STORE_NOT_FOUND", "门店不存在")
        if (store.ownerId != me.id) fail(403, "STORE_FORBIDDEN", "只有店主可以编辑门店模板")
        return store
    }
    fun templateId(call: Call): String {
        val id = call.param("tid")
        if (templateTitles.indices.none { "store-template-${it + 1}" == id }) fail(404, "TEMPLATE_NOT_FOUND", "模板不存在")
        return id
    }
    fun draftJson(storeId: Long, templateId: String, saved: TemplateDraft?) = JSONObject().put("storeId", storeId)
        .put("templateId", templateId).put("found", saved != null).put("version", saved?.version ?: 0)
        .put("draft", saved?.draft ?: JSONObject.NULL)

    route("GET", "$base/catalog") { call -> call.requireUser(); call.ok(materialsCatalog()) }
    route("GET", "$base/template-drafts/{tid}") { call ->
        val store = ownStore(call, call.query("storeId")?.toLongOrNull() ?: fail(400, "VALIDATION", "缺少门店"))
        val id = templateId(call)
        call.ok(draftJson(store.id, id, state.materials.drafts["${store.id}:$id"]))
    }
    route("PUT", "$base/template-drafts/{tid}") { call ->
        val body = call.body
        val store = ownStore(call, body.optLong("storeId"))
        val id = templateId(call)
        val key = "${store.id}:$id"
        val current = state.materials.drafts[key]
        if (body.optLong("expectedVersion", -1) != (current?.version ?: 0L)) fail(409, "DRAFT_VERSION_CONFLICT", "模板草稿已在其他设备更新，请重新打开")
        val draft = body.optJSONObject("draft") ?: fail(400, "VALIDATION", "缺少草稿")
        if (draft.keySet() != setOf("title", "subtitle", "body", "footer", "accent", "landscape")) fail(400, "VALIDATION", "草稿字段无效")
        val saved = TemplateDraft(draft, (current?.version ?: 0L) + 1)
        state.materials.drafts[key] = saved
        call.ok(draftJson(store.id, id, saved))
    }
}
