/*
 * Construction throws IllegalArgumentException unless the id is non-empty letters, digits, _ . :
 * or -, and every argument key is non-blank.
 */
package com.elvozo.app.nativeapp

data class NativeRoute(
    val id: String,
    val args: Map<String, String> = emptyMap()
) {
    init {
        require(id.matches(ROUTE_ID)) { "invalid native route id: $id" }
        require(args.keys.all { it.isNotBlank() }) { "native route argument key must not be blank" }
    }

    companion object {
        private val ROUTE_ID = Regex("[A-Za-z0-9_.:-]+")
    }
}
