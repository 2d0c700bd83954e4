/*
 * Picks ball colours for trend cells. highlight tests relations in a fixed priority: drop, then
 * diagonal, then consecutive. ball falls back to a repeat colour for digit games, then to the
 * caller's normal colour.
 */
package com.elvozo.app.nativeapp

import android.graphics.Color

object NativeDesktopTrendDrawStyle {
    data class Ball(val background: Int, val foreground: Int = Color.WHITE)

    val lineColors = listOf(0xFFCF3C46.toInt(), 0xFF337FB1.toInt(), 0xFF2F8F69.toInt(), 0xFFAA782D.toInt(), 0xFF7664A8.toInt())

    /**
     * Only an exact match gets a ball; any other number gets null.
     */
    fun target(number: Int, target: Int): Ball? = if (number == target) Ball(0xFFFFDF24.toInt(), 0xFF3D2D00.toInt()) else null

    fun highlight(
        game: String,
        number: Int,
        current: List<Int>,
        previous: List<Int>,
        next: List<Int>,
        relations: Set<String>,
        numberCell: Boolean = false,
        danCell: Boolean = false
    ): Ball? {
        // A drop (the number also appears in the previous row) beats every other relation. Digit
        // games outside plain number cells, or in dan cells, use their own variant.
        if ("drop" in relations && number in previous) {
            return if (NativeDesktopTrendData.isDigit(game) && (!numberCell || danCell)) {
                Ball(0xFFE9799A.toInt(), 0xFF4C1428.toInt())
            } else when {
                NativeDesktopTrendData.isDigit(game) -> Ball(0xFF7F2F3B.toInt(), 0xFFFFF7F8.toInt())
                numberCell && game == "kl8" -> Ball(0xFFFF3D4D.toInt())
                else -> Ball(0xFFFF152C.toInt())
            }
        }
        // previous + next joins both neighbouring rows; number 5 qualifies if 4 or 6 appears in
        // either.
        if ("diagonal" in relations && (number - 1 in previous + next || number + 1 in previous + next)) {
            return Ball(0xFFFFDF24.toInt(), 0xFF3D2D00.toInt())
        }
        if ("consecutive" in relations && (number - 1 in current || number + 1 in current)) {
            return Ball(0xFF35E66B.toInt(), 0xFF063820.toInt())
        }
        return null
    }

    fun ball(
        game: String,
        number: Int,
        current: List<Int>,
        previous: List<Int>,
        next: List<Int>,
        relations: Set<String>,
        normal: Int
    ): Ball {
        // Uses the default flags, so numberCell and danCell are false here.
        highlight(game, number, current, previous, next, relations)?.let { return it }
        // For digit game rows with current [3,3,7], number 3 counts 2, so it takes the repeat
        // colour.
        if (NativeDesktopTrendData.isDigit(game) && current.count { it == number } > 1) {
            return Ball(0xFFFF152C.toInt())
        }
        return Ball(normal)
    }
}
