/*
 * Stages of a dictation session, from idle through recording to a result.
 */
package com.elvozo.app.nativeapp.marketing

internal enum class NativeMarketingDictationState { IDLE, RECORDING, PROCESSING, SUCCESS, ERROR }
