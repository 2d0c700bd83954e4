/*
 * Revokes a consent locally or by server request, then replaces it in consents and re-renders the
 * step.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

suspend fun NativeAiMediaActivity.revokeConsent(consent: JSONObject) {
    // In review fixture mode the consent is revoked locally without a server request.
    val updated = if (reviewFixture) JSONObject(consent.toString()).put("status","REVOKED").put("revision",consent.optLong("revision")+1)
    else request("/api/business/ai-media/v1/consents/${consent.getString("id")}/revoke","POST",JSONObject().put("expectedVersion",consent.getLong("revision"))) as JSONObject
    replace(consents,updated); status.text="授权：已撤回，新任务和导出已停止"; renderStep()
}
