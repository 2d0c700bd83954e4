/*
 * Exposes parseTaskInstant as a String to nullable Long sort key.
 */
package com.elvozo.app.nativeapp

internal fun NativeProfessionalMarketingActivity.taskSortTime():(String)->Long?=::parseTaskInstant
