package com.elvozo.app.nativeapp.marketing

/** How a template's editable field is entered: one line, free text, or a fixed number of lines. */
enum class NativeMarketingEditableFieldType { TEXT, TEXTAREA, LINES }
