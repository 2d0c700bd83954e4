package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Context
import android.content.Intent

/** One store-service ticket; so far only how it is started (its screen is issue 10's). */
class NativeServiceTicketActivity : Activity() {
    companion object {
        fun intent(ctx: Context, ticketId: Long, personal: Boolean = false): Intent =
            Intent(ctx, NativeServiceTicketActivity::class.java).putExtra("ticket_id", ticketId).putExtra("personal", personal)
    }
}
