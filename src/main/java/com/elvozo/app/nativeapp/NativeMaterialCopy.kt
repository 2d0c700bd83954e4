/*
 * Holds one text snippet with its id, category and title.
 */
package com.elvozo.app.nativeapp

data class NativeMaterialCopy(
    val id: String,
    val category: String,
    val title: String,
    val text: String
)
