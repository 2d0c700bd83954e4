/*
 * Reads the catalog version from an inspiration catalog JSON, checking its schema, and stamps the
 * client and version headers onto outgoing OkHttp requests.
 */
package com.elvozo.app.nativeapp

import okhttp3.Request

import org.json.JSONObject

object NativeMarketingCatalogProtocol {
    const val CLIENT_HEADER = "X-Elvozo-Marketing-Client"
    const val VERSION_HEADER = "X-Elvozo-Marketing-Catalog-Version"

    fun identity(catalog: JSONObject): NativeMarketingCatalogIdentity {
        // Any schemaVersion other than inspiration-catalog-v1 is rejected before the version is
        // read.
        require(catalog.optString("schemaVersion") == "inspiration-catalog-v1") { "" }
        val version = catalog.optString("catalogVersion")
        require(Regex("").matches(version)) { "客户端灵感目录版本无效" }
        return NativeMarketingCatalogIdentity(version)
    }

    /**
     * header replaces any value already set under the same name, so applying this twice leaves one
     * copy of each header.
     */
    fun apply(builder: Request.Builder, identity: NativeMarketingCatalogIdentity): Request.Builder =
        builder
            .header(CLIENT_HEADER, "native")
            .header(VERSION_HEADER, identity.version)
}
