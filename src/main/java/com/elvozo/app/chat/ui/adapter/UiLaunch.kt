/*
 * Starts the block as a new coroutine in the receiver scope without waiting for it.
 */
package com.elvozo.app.chat.ui.adapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在该作用域中启动 [block]。 */
internal fun CoroutineScope.uiLaunch(block: suspend () -> Unit) {
    launch { block() }
}
