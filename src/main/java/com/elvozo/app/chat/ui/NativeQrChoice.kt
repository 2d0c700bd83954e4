/*
 * A selectable QR option: its identifier, kind and shown label.
 */
package com.elvozo.app.chat.ui

data class NativeQrChoice(val choiceId: String, val kind: String, val displayLabel: String)
