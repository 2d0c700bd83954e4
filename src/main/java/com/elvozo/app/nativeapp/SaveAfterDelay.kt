/*
 * Delays a save; cancelling the coroutine during the pause skips it.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.delay

// Waits 700 ms before saving the draft.
suspend fun saveAfterDelay(save: () -> Unit) {
    delay(700)
    save()
}
