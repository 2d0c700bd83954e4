/*
 * Lists the four sections in the same order as the root page routes.
 */
package com.elvozo.app.nativeapp.marketing

enum class NativeMarketingSection {
    CREATE,
    IDEAS,
    TASKS,
    MINE,
}
