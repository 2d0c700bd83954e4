/*
 * Exposes four colors read from a supplier on each access, so copies keep tracking their source's
 * colors.
 */
package com.elvozo.app.nativeapp

class CalculatorSwatch(private val colors: () -> IntArray) {
    constructor(top: Int, bottom: Int, line: Int, ink: Int) : this({ intArrayOf(top, bottom, line, ink) })

    val top: Int
        get() = colors()[0]
    val bottom: Int
        get() = colors()[1]
    val line: Int
        get() = colors()[2]
    val ink: Int
        get() = colors()[3]

    /** A null argument keeps following this swatch's current color for that slot. */
    fun copy(
        top: Int? = null,
        bottom: Int? = null,
        line: Int? = null,
        ink: Int? = null
    ): CalculatorSwatch = CalculatorSwatch {
        // The source is read on every call, so copy(ink = 5) still follows the source's later top
        // color.
        val current = colors()
        intArrayOf(top ?: current[0], bottom ?: current[1], line ?: current[2], ink ?: current[3])
    }
}
