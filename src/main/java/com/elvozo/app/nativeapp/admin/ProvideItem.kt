/*
 * Returns the given JSON object itself, unchanged and without making a copy.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun provideItem(item: JSONObject): JSONObject { return item }
