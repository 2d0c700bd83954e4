/*
 * Builds the theme web assets by joining three CSS files and three scripts, in the listed order,
 * through the injected loader.
 */
package com.elvozo.app.theme

/** Loads and joins the theme CSS and script assets once, then keeps them cached. */
class AppThemeWebAssetCache(private val loader: (String) -> String) {
    @Volatile private var cached: AppThemeWebAssets? = null

    /**
     * Double-checked locking on the volatile field means concurrent first calls load only once. If
     * the loader throws, nothing is cached.
     */
    fun get(): AppThemeWebAssets = cached ?: synchronized(this) {
        cached ?: AppThemeWebAssets(
            listOf("app-theme-variables.css", "app-theme.css", "app-native-theme.css").joinToString("", transform = loader),
            listOf("app-theme-palette.js", "app-theme-profile.js", "app-theme.js").joinToString("", transform = loader)
        ).also { cached = it }
    }
}
