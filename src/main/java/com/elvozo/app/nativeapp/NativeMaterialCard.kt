/*
 * Holds a material card's text and ARGB colors; toInt fits the hex literals, which exceed Int
 * range, into Int.
 */
package com.elvozo.app.nativeapp

data class NativeMaterialCard(
    val id: String,
    val category: String,
    val title: String,
    val subtitle: String,
    val game: String? = null,
    val nextDraw: Boolean = false,
    val accent: Int = 0xFFFFD166.toInt(),
    val background: Int = 0xFF24465D.toInt()
)
