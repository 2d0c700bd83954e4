/*
 * Reuses one prefixed random id while forContent receives equal content, so repeated calls share
 * it; different content gets a new id.
 */
package com.elvozo.app.nativeapp

import java.util.UUID

internal class NativeRetryOperationId(private val prefix: String) {
    /**
     * A private sentinel, so the first call always creates an id.
     */
    private var previous: Any? = UNSET
    private var operationId: String = ""

    fun forContent(content: Any): String {
        if (previous === UNSET || previous != content) {
            previous = content
            operationId = "$prefix-${UUID.randomUUID()}"
        }
        return operationId
    }

    private companion object {
        val UNSET = Any()
    }
}
