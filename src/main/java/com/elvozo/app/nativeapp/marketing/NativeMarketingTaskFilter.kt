/*
 * Lists task filters, each carrying a display label, starting with all.
 */
package com.elvozo.app.nativeapp.marketing

enum class NativeMarketingTaskFilter(val label: String) {
    ALL("全部"),
    PENDING_PAYMENT("待付款"),
    RUNNING("进行中"),
    ATTENTION("待处理"),
    FAILED("失败"),
    SUCCESS("成功"),
}
