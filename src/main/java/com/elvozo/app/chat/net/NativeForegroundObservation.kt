/*
 * Reports foreground while any resumed activity remains; resume and pause return that state after
 * updating the set.
 */
package com.elvozo.app.chat.net

import java.util.Collections
import java.util.IdentityHashMap

class NativeForegroundObservation {
    /**
     * An identity set, so two activities that are equal still count separately.
     */
    private val resumed = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    @Synchronized
    fun resume(activity: Any): Boolean {
        resumed += activity
        return resumed.isNotEmpty()
    }

    @Synchronized
    fun pause(activity: Any): Boolean {
        resumed -= activity
        return resumed.isNotEmpty()
    }

    @Synchronized
    fun isForeground(): Boolean = resumed.isNotEmpty()
}
