/*
 * Describes one music option by key and label, with base and high Hz values.
 */
package com.elvozo.app.nativeapp

data class NativeVideoMusic(val key: String, val label: String, val baseHz: Int, val highHz: Int)
