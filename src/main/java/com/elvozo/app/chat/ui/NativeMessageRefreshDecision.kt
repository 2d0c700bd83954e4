/*
 * Refresh outcome: whether to scroll to the bottom and whether to report read.
 */
package com.elvozo.app.chat.ui

data class NativeMessageRefreshDecision(val scrollToBottom: Boolean, val reportRead: Boolean)
