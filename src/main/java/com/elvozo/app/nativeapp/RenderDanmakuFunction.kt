/*
 * Function object that forwards the danmaku map to the activity's renderDanmaku.
 */
package com.elvozo.app.nativeapp

internal class RenderDanmakuFunction(private val receiver: NativeLiveActivity): (Map<Long, Pair<String, String>>) -> Unit {
    override fun invoke(items: Map<Long, Pair<String, String>>) = receiver.renderDanmaku(items)
}
