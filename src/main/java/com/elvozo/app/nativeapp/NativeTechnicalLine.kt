package com.elvozo.app.nativeapp

/** Switch and parameters for one technical line. */
data class NativeTechnicalLine(
    val enabled: Boolean,
    val period: Int,
    val color: String
)
