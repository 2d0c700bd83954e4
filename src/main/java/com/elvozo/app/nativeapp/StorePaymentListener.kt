/*
 * Spinner listener that calls updateStorePayment with the store list, the store spinner and the
 * payment radio group each time a store is picked.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.Spinner

class StorePaymentListener(
    private val stores: List<NativeGroupBuyRegistrationStore>,
    private val store: Spinner,
    private val payment: RadioGroup
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position and id are not passed on; updateStorePayment receives only the list, spinner
        // and radio group.
        updateStorePayment(stores, store, payment)
    }

    /**
     * Clearing the selection triggers no update.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
