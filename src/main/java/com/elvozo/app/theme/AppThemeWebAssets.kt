/*
 * Pairs the joined theme stylesheet text with the joined theme script text.
 */
package com.elvozo.app.theme

data class AppThemeWebAssets(val css: String, val code: String)
