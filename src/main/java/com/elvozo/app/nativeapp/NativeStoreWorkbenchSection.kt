/*
 * Lists the fixed workbench sections; each has a stable key, a short tab label, a heading and a
 * one-line description.
 */
package com.elvozo.app.nativeapp

enum class NativeStoreWorkbenchSection(
    val key: String,
    val label: String,
    val title: String,
    val detail: String,
) {
    TODAY("today", "今日", "今天先处理这些", "提醒、对账和交接，逐项确认"),
    OPERATIONS("operations", "经营", "经营", "客户、销售和账务集中处理"),
    MARKETING("marketing", "营销", "营销制作", "文案、图片、视频与专业营销"),
    MANAGEMENT("management", "管理", "管理", "门店、人员、渠道和审计"),
}
