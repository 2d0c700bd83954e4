/*
 * Maps a tab name and job view to a root page key, or to null when the pair is not a root page.
 */
package com.elvozo.app.nativeapp.marketing

object NativeMarketingRootPages {
    const val CREATE = "制作"
    const val IDEAS = "灵感"
    const val TASKS = "任务"
    const val MINE = "我的"
    const val TASKS_LIST = "tasks"

    val routes = listOf(CREATE, IDEAS, TASKS, MINE)

    fun key(tab: String, jobView: String): String? {
        return when {
            tab == CREATE -> CREATE
            tab == IDEAS -> IDEAS
            // The tasks tab counts as a root only when its job view equals TASKS_LIST; any other
            // view yields null.
            tab == TASKS && jobView == TASKS_LIST -> TASKS
            tab == MINE -> MINE
            else -> null
        }
    }
}
