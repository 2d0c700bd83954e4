/*
 * Holds a relation mode string together with its count as a plain value.
 */
package com.elvozo.app.nativeapp

data class NativeTrendRelationSummary(val mode: String, val count: Int)
