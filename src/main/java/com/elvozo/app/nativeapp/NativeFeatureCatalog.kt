/*
 * Holds a fixed, ordered registry of native app features, each identified by a string key with a
 * display title, description and status, and offers two ways to read it. Lookup by key goes
 * through find, which scans the whole list regardless of visibility or version. entriesFor builds
 * the catalog for one version by keeping only entries that are flagged visible and allowed by
 * LotteryVersionPolicy. Both read the same immutable list, which is built once, so no call order
 * is required and callers see entries in list order.
 */
package com.elvozo.app.nativeapp

/**
 * As a Kotlin object, the catalog is a single instance that is initialized on first access;
 * entries is built then and shared by every caller, so there is no per-caller state to set up or
 * reset.
 */
object NativeFeatureCatalog {
    /**
     * Order matters here: entriesFor keeps it, so features appear in this sequence, and find
     * returns the first matching key, so a repeated key would make later entries unreachable by
     * lookup. Entries that omit requiresAuthentication or visibleInCatalog take
     * NativeFeatureEntry's defaults. manual-recommend sets visibleInCatalog to false, so
     * entriesFor never returns it. Nothing in this object reads requiresAuthentication, so callers
     * must enforce it themselves. Each key is also what entriesFor passes to LotteryVersionPolicy,
     * so renaming one breaks find lookups by the old key and changes what the policy is asked
     * about.
     */
    val entries: List<NativeFeatureEntry> = listOf(
        NativeFeatureEntry(
            key = "home",
            title = "原生工作台",
            description = "开奖、工具和功能目录导航",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "draw",
            title = "开奖结果",
            description = "开奖数据和更新状态",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "toolbox",
            title = "实用工具",
            description = "已迁移开奖、遗漏、缩水和号码集合首片",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "omission-detail",
            title = "遗漏分析",
            description = "固定近30期当前、最大、平均遗漏",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "number-set",
            title = "号码解析与集合",
            description = "交集、并集、差集、去重排序",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "settings",
            title = "图表设置",
            description = "K线、遗漏期数、显示开关和技术指标",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "omission-chart",
            title = "遗漏趋势",
            description = "原生 Canvas 绘制单号码遗漏序列",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "shrink-detail",
            title = "缩水工具",
            description = "当前版本杀号、实时注数与深度计算",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "calculator-3d",
            title = "福彩3D计算",
            description = "定位号码池与完整结果分页",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "calculator-pl3",
            title = "排列3计算",
            description = "定位号码池与完整结果分页",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "calculator-pl5",
            title = "排列5计算",
            description = "定位号码池与完整结果分页",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "calculator-kl8",
            title = "快乐8计算",
            description = "任选号码池、选几与完整结果分页",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "calculator-ssq",
            title = "双色球计算",
            description = "红蓝球复式号码池与完整结果分页",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "calculator-dlt",
            title = "大乐透计算",
            description = "前后区复式号码池与完整结果分页",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "fc3d",
            title = "福彩3D",
            description = "最新开奖与近期开奖首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "ssq",
            title = "双色球",
            description = "最新开奖与近期开奖首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "kl8",
            title = "快乐8",
            description = "最新开奖与近期开奖首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "pl3",
            title = "排列3",
            description = "最新开奖与近期开奖首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "pl5",
            title = "排列5",
            description = "最新开奖与近期开奖首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "dlt",
            title = "大乐透",
            description = "最新开奖与近期开奖首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "calculator",
            title = "计算工具",
            description = "当前版本原生计算入口与分页结果",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "calculator-test-result",
            title = "指标测试",
            description = "原生结果预览与彩种计算入口",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "bet-slip",
            title = "投注单",
            description = "真实竞彩选择预览；认证店主可提交合买方案",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "num-convert",
            title = "数字补位",
            description = "纯原生数字补位和结果复制",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "ticket",
            title = "扫码算奖",
            description = "拍照/相册 OCR 与当前版本核奖",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "three",
            title = "K线图",
            description = "当前版本频次与遗漏 Canvas 首片，支持点选、显示开关、缩放和图片分享",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "chart",
            title = "走势图",
            description = "当前版本同源走势，日期冻结、期号折叠、形态/跨度/推动、划线与图片导出",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "group",
            title = "合买",
            description = "合买大厅、参与申请、订单、出票、结算、联盟、票据和通知首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "account",
            title = "我的订单",
            description = "账户权益、成长账本、账户中心、逐笔订单与个人数据导出首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "store",
            title = "店主工作台",
            description = "原生素材、图片编辑、视频选号、魔图和对账首片",
            status = NativeFeatureStatus.FIRST_SLICE,
            requiresAuthentication = true,
        ),
        NativeFeatureEntry(
            key = "reconciliation",
            title = "今日对账",
            description = "真实门店账本、余额登记、服务端计算和提交审核首片",
            status = NativeFeatureStatus.FIRST_SLICE,
            requiresAuthentication = true,
        ),
        NativeFeatureEntry(
            key = "materials",
            title = "营运素材",
            description = "宣传文案、动态图片、贴图、表情包、原生拼图和 AI 文案首片",
            status = NativeFeatureStatus.FIRST_SLICE,
            requiresAuthentication = true,
        ),
        NativeFeatureEntry(
            key = "video-picker",
            title = "视频选号",
            description = "与电脑版共用当前版本选号、视频裁剪、音乐、字幕、截图和视频分享",
            status = NativeFeatureStatus.READY,
            requiresAuthentication = true,
        ),
        NativeFeatureEntry(
            key = "ai-video",
            title = "专业营销",
            description = "文案、人物声音、素材与视频任务，两端同步",
            status = NativeFeatureStatus.READY,
            requiresAuthentication = true,
        ),
        NativeFeatureEntry(
            key = "ai",
            title = "AI助手",
            description = "原生文字、语音、图片、历史和工具卡片首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "magic",
            title = "魔图",
            description = "当前版本图包和批量导出",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "live",
            title = "彩枢汇直播",
            description = "原生房间、权限、开播/观看和 WebRTC 测试媒体通道",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "custom-lottery",
            title = "我的彩种",
            description = "个人彩种列表、规则、模拟、历史数据与 CSV/JSON 导出首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "welfare-live",
            title = "福彩直播",
            description = "系统浏览器打开福利彩票官方开奖直播",
            status = NativeFeatureStatus.EXTERNAL_LINK,
        ),
        NativeFeatureEntry(
            key = "sports-live",
            title = "体彩直播",
            description = "系统浏览器打开体育彩票官方开奖直播",
            status = NativeFeatureStatus.EXTERNAL_LINK,
        ),
        NativeFeatureEntry(
            key = "jingcai",
            title = "竞彩",
            description = "竞彩足球/篮球真实赛程、赔率、分析和竞猜篮",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "jingcai-data",
            title = "赛事数据",
            description = "实时赔率、竞猜篮、投注单提交与分析首片",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "ai-recommend",
            title = "推荐参考",
            description = "AI推荐、彩迷推荐、店主推荐与点赞互动共同入口",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
        NativeFeatureEntry(
            key = "manual-recommend",
            title = "人工推荐",
            description = "推荐中心人工 Tab；发布与审核权限按服务端返回",
            status = NativeFeatureStatus.FIRST_SLICE,
            visibleInCatalog = false,
        ),
        NativeFeatureEntry(
            key = "external-directory",
            title = "外部链接",
            description = "与电脑版同步的官方及已保存外部链接",
            status = NativeFeatureStatus.READY,
        ),
        NativeFeatureEntry(
            key = "learning",
            title = "学习课程",
            description = "视频课程与技术文章，与电脑版内容同步",
            status = NativeFeatureStatus.FIRST_SLICE,
        ),
    )

    /**
     * Linear scan using exact, case-sensitive string equality. It returns null for an unknown key,
     * including an empty one. It ignores visibleInCatalog and version, so hidden or
     * version-restricted entries are still found. For example, find("chart") yields the 走势图 entry
     * with status READY, find("manual-recommend") yields the hidden entry, and find("Chart")
     * yields null.
     */
    fun find(key: String): NativeFeatureEntry? = entries.firstOrNull { it.key == key }

    /**
     * Builds the version-specific catalog as a new list in the same order as entries, and an entry
     * must pass both checks to stay. The version, possibly null, is passed unchanged to
     * LotteryVersionPolicy for each entry, so the result for null depends entirely on that policy.
     * Status plays no part in the filtering, so FIRST_SLICE and EXTERNAL_LINK entries such as
     * welfare-live appear alongside READY ones. If every entry is rejected, the result is an empty
     * list, not null.
     */
    fun entriesFor(version: String?): List<NativeFeatureEntry> =
        entries.filter {
            // visibleInCatalog is tested first, and && short-circuits, so the policy is never
            // consulted for hidden entries such as manual-recommend. For visible entries, the
            // policy's answer alone decides whether they are included.
            it.visibleInCatalog && LotteryVersionPolicy.isFeatureAllowed(version, it.key)
        }
}
