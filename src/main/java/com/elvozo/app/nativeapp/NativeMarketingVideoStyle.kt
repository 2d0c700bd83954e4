package com.elvozo.app.nativeapp

/** One video style of the bootstrap's catalogue (id as the server names it, label, summary). */
data class NativeMarketingVideoStyle(val id: String, val label: String, val summary: String)
