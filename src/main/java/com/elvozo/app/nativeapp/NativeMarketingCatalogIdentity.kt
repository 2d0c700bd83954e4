package com.elvozo.app.nativeapp

/** The bundled inspiration catalogue's version, sent with every studio request. */
data class NativeMarketingCatalogIdentity(val version: String)
