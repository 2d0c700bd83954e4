/*
 * Runs the supplied suspending operation directly, with no error handling or dispatcher switch.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.runManagement(operation: suspend () -> Unit) {
    operation()
}
