/*
 * Records a grid cell's index, row and column, plus its position and size.
 */
package com.elvozo.app.nativeapp

data class NativeMaterialCell(
    val index: Int,
    val row: Int,
    val column: Int,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
)
