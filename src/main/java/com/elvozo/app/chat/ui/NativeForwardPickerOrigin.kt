/*
 * Records where the forward picker was opened, and whether cancelling it also leaves selection
 * mode.
 */
package com.elvozo.app.chat.ui

enum class NativeForwardPickerOrigin(val exitSelectionOnCancel: Boolean) {
    MESSAGE_MENU(exitSelectionOnCancel = true),
    MULTI_SELECT(exitSelectionOnCancel = false),
}
