/*
 * Names where an entry action leads: picker or profile creation.
 */
package com.elvozo.app.nativeapp

internal enum class NativeLeadActorEntryTarget { PICKER, CREATE_PROFILE }
