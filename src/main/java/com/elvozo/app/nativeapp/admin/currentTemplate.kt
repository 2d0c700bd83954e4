/*
 * Returns the given template object itself, unchanged and not copied.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private suspend fun currentTemplate(template: JSONObject): JSONObject = template
