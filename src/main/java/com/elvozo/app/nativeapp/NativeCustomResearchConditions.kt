/*
 * Groups paired minimum and maximum bounds for sum, span, odd, big and distinct values, with zone
 * conditions.
 */
package com.elvozo.app.nativeapp

data class NativeCustomResearchConditions(
    val sumMin: Int,
    val sumMax: Int,
    val spanMin: Int,
    val spanMax: Int,
    val oddMin: Int,
    val oddMax: Int,
    val bigMin: Int,
    val bigMax: Int,
    val distinctMin: Int,
    val distinctMax: Int,
    val consecutive: String,
    val zones: List<NativeCustomResearchZoneCondition>,
)
