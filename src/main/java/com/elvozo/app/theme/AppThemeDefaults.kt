/*
 * Starts from the decoded saved key, else ORIGINAL; unknown keys throw.
 */
package com.elvozo.app.theme

object AppThemeDefaults {
    const val REVISION: Int = 50

    fun initial(savedKey: String?, revision: Int): AppThemeMode =
        savedKey?.let(AppThemeMode::decode) ?: AppThemeMode.ORIGINAL
}
