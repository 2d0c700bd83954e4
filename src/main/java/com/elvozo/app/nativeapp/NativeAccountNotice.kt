/*
 * Holds one account notice with its category, text and timestamps.
 */
package com.elvozo.app.nativeapp

data class NativeAccountNotice(val id: Long, val category: String, val title: String, val content: String, val readAt: String, val createdAt: String)
