/*
 * Exposes the activity's dp conversion as an Int receiver function.
 */
package com.elvozo.app.nativeapp

private val NativeCalculatorActivity.dpReference: Int.() -> Int
    get() = { dp(this) }
