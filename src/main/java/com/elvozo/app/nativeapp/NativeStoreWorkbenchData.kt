/*
 * Holds the fixed catalogue of workbench entries for each section and turns it into either a flat
 * list or titled groups for display. A caller first resolves a section from a possibly null string
 * key with section, then asks entries for the flat list or groups for the grouped form. groups
 * always reads through entries, so this one map feeds both forms. The map is built once, on first
 * access to the object, and is read-only.
 */
package com.elvozo.app.nativeapp

object NativeStoreWorkbenchData {
    /**
     * Each list's order is the order that entries and groups return. Keys carry their section's
     * prefix, so they stay distinct across sections. One destination may still appear in several
     * sections, as ACQUISITION does in TODAY and OPERATIONS. A section missing from this map makes
     * entries and groups throw.
     */
    private val entries: Map<NativeStoreWorkbenchSection, List<NativeStoreWorkbenchEntry>> = mapOf(
        NativeStoreWorkbenchSection.TODAY to listOf(
            entry("today-acquisition", "获客推广", "生成专属二维码，转发后查看客户归属", NativeStoreWorkbenchDestination.ACQUISITION),
            entry("today-tasks", "事项提醒", "查看升级、交接和待处理提醒", NativeStoreWorkbenchDestination.TASK_ALERTS),
            entry("today-tickets", "工单待办", "处理紧急、待接单和待确认事项", NativeStoreWorkbenchDestination.STORE_TICKETS),
            entry("today-reconciliation", "今日对账", "登记余额、核对差额并提交审核", NativeStoreWorkbenchDestination.RECONCILIATION),
            entry("today-workforce", "值班与交接", "声明在岗状态并核对未办事项", NativeStoreWorkbenchDestination.WORKFORCE),
            entry("today-group-buy", "合买待办", "查看方案、出票与结算进度", NativeStoreWorkbenchDestination.GROUP_BUY),
        ),
        NativeStoreWorkbenchSection.OPERATIONS to listOf(
            entry("operations-acquisition", "获客推广", "生成我的专属二维码、转发内容包、查看获客人数", NativeStoreWorkbenchDestination.ACQUISITION),
            entry("operations-customers", "客户档案", "查询客户、授权资料与服务分工", NativeStoreWorkbenchDestination.STORE_CUSTOMERS),
            entry("operations-sales", "销售录入", "登记销售并查看门店统计", NativeStoreWorkbenchDestination.STORE_SALES),
            entry("operations-tickets", "工单与凭证", "接单、处理、上传凭证和结果", NativeStoreWorkbenchDestination.STORE_TICKETS),
            entry("operations-reconciliation", "对账与历史", "查看今日账本和历史汇总", NativeStoreWorkbenchDestination.RECONCILIATION),
            entry("operations-group-buy", "合买大厅", "发起、参与和管理合买", NativeStoreWorkbenchDestination.GROUP_BUY),
            entry("operations-groups", "客户分群", "管理客户群、资源群与待分配", NativeStoreWorkbenchDestination.SERVICE_GROUPS),
        ),
        NativeStoreWorkbenchSection.MARKETING to listOf(
            entry("marketing-professional", "专业营销", "文案、人物声音、素材与视频任务，两端同步", NativeStoreWorkbenchDestination.MARKETING_CREATION, false),
            entry("marketing-copy", "营销文案", "生成、润色并复制门店宣传文案", NativeStoreWorkbenchDestination.MATERIAL_COPY, false),
            entry("marketing-editor", "图片编辑", "拼图、排版和海报制作", NativeStoreWorkbenchDestination.MATERIAL_EDITOR, false),
            entry("marketing-video", "视频选号", "制作并分享选号视频", NativeStoreWorkbenchDestination.VIDEO_PICKER, false),
            entry("marketing-templates", "经营模板", "通知、日报、回访和复盘海报", NativeStoreWorkbenchDestination.STORE_TEMPLATES, false),
            entry("marketing-materials", "素材中心", "宣传图片、贴图、表情与版权标签", NativeStoreWorkbenchDestination.MATERIAL_MEDIA, false),
            entry("marketing-magic", "魔图与图包", "制作当前版本图包与分享图", NativeStoreWorkbenchDestination.MAGIC, false),
        ),
        NativeStoreWorkbenchSection.MANAGEMENT to listOf(
            entry("management-store", "门店设置", "维护资料、共享余额和联盟权限", NativeStoreWorkbenchDestination.STORE_OVERVIEW),
            entry("management-members", "成员与权限", "设置角色、有效期和业务细权限", NativeStoreWorkbenchDestination.STORE_MEMBERS),
            entry("management-channels", "渠道账号", "维护渠道及客户外部身份", NativeStoreWorkbenchDestination.STORE_CHANNELS),
            entry("management-rules", "服务升级规则", "维护识别、提醒与人工确认规则", NativeStoreWorkbenchDestination.STORE_RULES),
            entry("management-shifts", "排班计划", "安排值守时间并确认交接", NativeStoreWorkbenchDestination.STORE_SHIFTS),
            entry("management-availability", "营业状态", "设置营业时间与状态回复", NativeStoreWorkbenchDestination.AVAILABILITY),
            entry("management-audit", "审计记录", "查看关键操作与服务凭证", NativeStoreWorkbenchDestination.STORE_AUDIT),
        ),
    )

    /**
     * Checks each section's key in declaration order and returns the first match. A null or
     * unrecognised key falls back to TODAY, so callers never receive null.
     */
    fun section(key: String?): NativeStoreWorkbenchSection =
        NativeStoreWorkbenchSection.entries.firstOrNull { it.key == key } ?: NativeStoreWorkbenchSection.TODAY

    /**
     * Uses getValue, so a section without a map entry throws NoSuchElementException instead of
     * yielding an empty list.
     */
    fun entries(section: NativeStoreWorkbenchSection): List<NativeStoreWorkbenchEntry> =
        entries.getValue(section)

    /**
     * Splits TODAY and MARKETING into titled groups by destination, and turns any other section
     * into one group with an empty title that holds every entry. Filtering keeps map order, not
     * set order. An entry whose destination is in none of its section's sets is left out, so a new
     * TODAY or MARKETING entry also needs its destination added here.
     */
    fun groups(section: NativeStoreWorkbenchSection): List<NativeStoreWorkbenchGroup> {
        val items = entries(section)
        return when (section) {
            NativeStoreWorkbenchSection.TODAY -> listOf(
                NativeStoreWorkbenchGroup(
                    "优先事项",
                    items.filter {
                        // For TODAY this yields acquisition, tickets, reconciliation and
                        // group-buy, in that list order. The other two entries fall to the second
                        // group, so all six appear exactly once.
                        it.destination in setOf(
                            NativeStoreWorkbenchDestination.STORE_TICKETS,
                            NativeStoreWorkbenchDestination.RECONCILIATION,
                            NativeStoreWorkbenchDestination.ACQUISITION,
                            NativeStoreWorkbenchDestination.GROUP_BUY,
                        )
                    },
                ),
                NativeStoreWorkbenchGroup(
                    "继续处理",
                    items.filter {
                        it.destination in setOf(
                            NativeStoreWorkbenchDestination.TASK_ALERTS,
                            NativeStoreWorkbenchDestination.WORKFORCE,
                        )
                    },
                ),
            )
            NativeStoreWorkbenchSection.MARKETING -> listOf(
                NativeStoreWorkbenchGroup(
                    "日常内容",
                    items.filter {
                        // Matches the six other MARKETING entries and yields them in map order:
                        // copy, editor, video, templates, materials, magic.
                        it.destination in setOf(
                            NativeStoreWorkbenchDestination.STORE_TEMPLATES,
                            NativeStoreWorkbenchDestination.MATERIAL_COPY,
                            NativeStoreWorkbenchDestination.MATERIAL_MEDIA,
                            NativeStoreWorkbenchDestination.MATERIAL_EDITOR,
                            NativeStoreWorkbenchDestination.VIDEO_PICKER,
                            NativeStoreWorkbenchDestination.MAGIC,
                        )
                    },
                ),
                NativeStoreWorkbenchGroup(
                    "专业制作",
                    items.filter {
                        // Of these three destinations only MARKETING_CREATION has an entry, so
                        // this group holds just marketing-professional. A group with no matches is
                        // still returned, with an empty list.
                        it.destination in setOf(
                            NativeStoreWorkbenchDestination.AI_MEDIA,
                            NativeStoreWorkbenchDestination.MARKETING_VIDEO,
                            NativeStoreWorkbenchDestination.MARKETING_CREATION,
                        )
                    },
                ),
            )
            else -> listOf(NativeStoreWorkbenchGroup("", items))
        }
    }

    /**
     * Only the MARKETING entries pass requiresStore = false, and every other entry takes the
     * default true.
     */
    private fun entry(
        key: String,
        label: String,
        detail: String,
        destination: NativeStoreWorkbenchDestination,
        requiresStore: Boolean = true,
    ): NativeStoreWorkbenchEntry =
        NativeStoreWorkbenchEntry(key, label, detail, destination, requiresStore)
}
