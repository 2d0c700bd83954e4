/*
 * Shorthand constructors that each build an AdminField of one kind, filling in that kind's
 * defaults such as bounds, options or the required flag.
 */
package com.elvozo.app.nativeapp.admin

// Field builders keep schema definitions declarative.
fun number(key: String, label: String, value: Any? = "", min: Long? = 0, max: Long? = 100_000) =
    AdminField(key, label, value, AdminKind.INTEGER, min = min, max = max)

/**
 * Unlike number, the bounds are fixed at 0 to 1,000,000 and cannot be overridden by callers.
 */
fun money(key: String, label: String, value: Any? = "", required: Boolean = false) =
    AdminField(key, label, value, AdminKind.MONEY, required, min = 0, max = 1_000_000)

/**
 * The vararg option pairs are copied into a list in the order given.
 */
fun choice(key: String, label: String, value: String, vararg options: Pair<String, String>) =
    AdminField(key, label, value, AdminKind.CHOICE, options = options.toList())

fun flag(key: String, label: String, value: Boolean = false, required: Boolean = false) =
    AdminField(key, label, value, AdminKind.BOOLEAN, required)

fun date(key: String, label: String, value: Any? = "", required: Boolean = false) =
    AdminField(key, label, value, AdminKind.DATE_TIME, required)
