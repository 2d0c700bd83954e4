/*
 * Records one number's occurrence count and whether it appeared recently.
 */
package com.elvozo.app.nativeapp

data class NativeKl8ColdNumber(val number: Int, val occurrences: Int, val appearedRecently: Boolean)
