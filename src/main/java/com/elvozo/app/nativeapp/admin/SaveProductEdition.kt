/*
 * Sends the given body unchanged as a PATCH to the product-edition endpoint.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private suspend fun NativeAdminActivity.saveProductEdition(body: JSONObject) {
    api.call("/api/business/admin/product-edition", "PATCH", body)
}
