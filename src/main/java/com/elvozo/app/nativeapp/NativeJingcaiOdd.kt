/*
 * One displayable price: the key joins play and outcome, as in "spf:win".
 */
package com.elvozo.app.nativeapp

data class NativeJingcaiOdd(
    val key: String,
    val label: String,
    val value: String,
)
