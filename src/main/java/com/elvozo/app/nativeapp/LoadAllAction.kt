/*
 * Wraps a full reload as a reusable no-argument callback.
 */
package com.elvozo.app.nativeapp

fun NativeAiMediaActivity.loadAllAction(): () -> Unit = { loadAll() }
