/*
 * Fetches the kl8 history, passes the last entry's values joined by spaces to done, and toasts
 * that entry's period. An empty history and other failures only produce a toast.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException

internal suspend fun NativeCalculatorActivity.loadLatestKl8(done: (String) -> Unit) {
    try {
        val dataset = NativeLotteryData
        val latest = dataset.history(NativeApiClient(this).request("/api/lottery/history/kl8"), 1).lastOrNull()
            ?: throw IllegalArgumentException("暂无快乐8开奖数据")
        done(latest.values.joinToString(" "))
        toast("已填入第" + latest.period + "期")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        toast("最新开奖读取失败：" + exception.message)
    }
}
