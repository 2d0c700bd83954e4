/*
 * Holds one video template as string fields plus an Int budget, with additional defaulting to
 * false.
 */
package com.elvozo.app.nativeapp

data class NativeVideoTemplate(
    val game: String,
    val play: String,
    val title: String,
    val scene: String,
    val music: String,
    val budget: Int,
    val additional: Boolean = false,
)
