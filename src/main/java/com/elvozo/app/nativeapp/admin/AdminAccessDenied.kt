package com.elvozo.app.nativeapp.admin

/** The current session is no longer allowed admin access. */
internal class AdminAccessDenied(message: String) : IllegalStateException(message)
