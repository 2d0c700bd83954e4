/*
 * One kind of file a store-owner verification carries: its key in the file paths and upload flags,
 * and the label the review screen shows.
 */
package com.elvozo.app.nativeapp.admin

data class NativeMerchantEvidence(val key: String, val label: String)
