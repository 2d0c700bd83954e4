/*
 * Text watcher that copies every edit into a draft store under one fixed key; only onTextChanged
 * does any work.
 */
package com.elvozo.app.chat.ui

import android.text.Editable
import android.text.TextWatcher

internal class NativeDraftWatcher(
    private val drafts: NativeUserDrafts,
    private val key: String,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on each change and overwrites the stored draft with the whole current text, not
        // just the changed span.
        drafts.put(key, s.toString())
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
