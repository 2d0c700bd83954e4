/*
 * Uploads a store template draft with a PUT request and stores the version the server returns in
 * the shared draftVersion holder, so the next save sends the newer version. Failures show a toast,
 * and the save button is re-enabled on every outcome.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import android.widget.Button
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun NativeMaterialsActivity.saveStoreTemplateDraft(
  template: NativeStoreTemplate,
  draftVersion: Ref.LongRef,
  draft: NativeStoreTemplateDraft,
  fallbackFooter: String,
  saveButton: Ref.ObjectRef<Button>,
) {
  try {
    // The template id is URI-encoded so that ids containing slashes or spaces stay a single path
    // segment.
    val response = api.request(
      path = "/api/business/marketing-materials/v1/template-drafts/${Uri.encode(template.id)}",
      method = "PUT",
      body = NativeMaterialsData.templateDraftPayload(
        storeId = storeId,
        expectedVersion = draftVersion.element,
        draft = draft,
      ),
    )
    val savedDraft = NativeMaterialsData.parseTemplateDraft(response, template, storeId, fallbackFooter)
    // This version is set only after the response parses, because later saves send it in their
    // payload.
    draftVersion.element = savedDraft.version
    Toast.makeText(this, "模板草稿已跨设备同步", Toast.LENGTH_SHORT).show()
  } catch (error: CancellationException) {
    // Rethrown so that coroutine cancellation is not reported as a save failure by the generic
    // handler below.
    throw error
  } catch (error: NativeApiException) {
    Toast.makeText(this, error.error.message, Toast.LENGTH_LONG).show()
  } catch (error: Exception) {
    Toast.makeText(this, error.message ?: "模板草稿保存失败", Toast.LENGTH_LONG).show()
  } finally {
    saveButton.element.isEnabled = true
  }
}
