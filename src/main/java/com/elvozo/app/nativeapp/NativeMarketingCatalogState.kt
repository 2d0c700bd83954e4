/*
 * Lists the loading, error, ready and empty phases of the catalog.
 */
package com.elvozo.app.nativeapp

enum class NativeMarketingCatalogState { LOADING, ERROR, READY, EMPTY }
