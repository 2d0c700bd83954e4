/*
 * Lists the input kinds an admin field can take, from text to dates.
 */
package com.elvozo.app.nativeapp.admin

internal enum class AdminKind { TEXT, LONG_TEXT, PASSWORD, INTEGER, MONEY, BOOLEAN, CHOICE, DATE_TIME, DATE }
