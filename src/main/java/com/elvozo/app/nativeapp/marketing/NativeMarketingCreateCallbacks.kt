/*
 * Events the marketing create screen reports to its host. Members with empty bodies are optional,
 * so an implementer overrides only what it handles. Prompt, input mode, duration, generate, output
 * title and the asset, profile, settings and template navigation events have no default and must
 * be implemented.
 */
package com.elvozo.app.nativeapp.marketing

import org.json.JSONException

internal interface NativeMarketingCreateCallbacks {
    fun onPromptChanged(value: String)
    fun onInputModeChanged(mode: String)
    fun onReferenceInputChanged(value: String) {}
    fun onPasteLink() {}
    fun onResetLink() {}
    /**
     * The throws declaration is for Java callers, and the default body does nothing.
     */
    @Throws(JSONException::class)
    fun onSuggestionSelected(prompt: String) {}
    fun onDurationChanged(seconds: Int)
    fun onDurationInputRequested() {}
    fun onOpenVoice() {}
    fun onRemoveVoice() {}
    fun onOpenRole() {}
    fun onRemoveRole() {}
    fun onAddAttachment() {}
    fun onRemoveAttachment(assetId: String) {}
    fun onGenerate()
    fun onDictate() {}
    fun onEditSource() {}
    fun onOutputTitleChanged(value: String)
    fun onEditableFieldChanged(fieldId: String, value: String) {}
    fun onEditorFocusChanged(focused: Boolean) {}
    fun onRewriteCopy() {}
    fun onRegenerateCopyFromText() {}
    fun onReturnToCopy() {}
    fun onOpenAssets()
    fun onOpenProfiles()
    fun onOpenSettings()
    fun onPreviewTemplate()
}
