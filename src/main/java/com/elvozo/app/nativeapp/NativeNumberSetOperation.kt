/*
 * Set operations that calculate applies, each with a display label.
 */
package com.elvozo.app.nativeapp

enum class NativeNumberSetOperation(val label: String) {
    INTERSECTION("交集"),
    UNION("并集"),
    DIFFERENCE("差集"),
    UNIQUE("去重排序"),
}
