/*
 * Outcomes reported when dictated text is inserted into a field.
 */
package com.elvozo.app.nativeapp.marketing

internal enum class NativeMarketingDictationInsertResult { INSERTED, EMPTY, TOO_LONG, UNAVAILABLE }
