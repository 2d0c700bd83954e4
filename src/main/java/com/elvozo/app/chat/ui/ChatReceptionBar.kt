/*
 * The store reception bar above a chat: how many tickets wait, the first receivable one (else the
 * first) with its state and owner, the store's availability, and the button that receives the ticket.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.chat.data.StoreReceptionSnapshot
import com.elvozo.app.chat.data.StoreReceptionTicket
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appTextColor

class ChatReceptionBar(
    context: Context,
    private val onReceive: (StoreReceptionTicket) -> Unit,
    private val onPhrase: (StoreReceptionTicket) -> Unit,
) : LinearLayout(context) {
    private val dp = ChatUi::dp
    private val summary = TextView(context).apply { textSize = 13f }
    private val availability = TextView(context).apply { textSize = 12f; visibility = GONE }
    val receiveButton = TextView(context).apply {
        text = "接待"
        gravity = Gravity.CENTER
        setTextColor(0xFFFFFFFF.toInt())
        setBackgroundColor(0xFF0B7A53.toInt())
        setPadding(dp(14), dp(6), dp(14), dp(6))
        visibility = GONE
    }
    /** Receives the ticket with a quick phrase as the first reply. */
    val phraseButton = TextView(context).apply {
        text = "短语"
        gravity = Gravity.CENTER
        setTextColor(0xFF075D40.toInt())
        setPadding(dp(12), dp(6), dp(12), dp(6))
        visibility = GONE
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setBackgroundColor(0xFFE8F7EE.toInt())
        visibility = GONE
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(summary)
            addView(availability)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(phraseButton)
        addView(receiveButton)
    }

    /** staffView: the viewer serves the store (not its customer), so a receivable ticket gets the button. */
    fun bind(snapshot: StoreReceptionSnapshot, userId: Long, receivingTicketId: Long?, staffView: Boolean) {
        // Staff see the first ticket they can still receive; once it is taken, the next one waiting.
        val ticket = snapshot.tickets.firstOrNull { staffView && it.canReceive } ?: snapshot.tickets.firstOrNull()
        if (snapshot.pendingCount <= 0 && ticket == null) return clear()
        summary.setTextColor(0xFF075D40.toInt())
        summary.text = buildString {
            append("待办 ${snapshot.pendingCount}")
            ticket?.let { append(" · ${it.summary} · ${it.statusLabel} · ${it.ownerLabel(userId)}") }
        }
        val receivable = ticket?.takeIf { staffView && it.canReceive && receivingTicketId == null }
        receiveButton.visibility = if (receivable != null) VISIBLE else GONE
        receiveButton.setOnClickListener { receivable?.let(onReceive) }
        phraseButton.visibility = receiveButton.visibility
        phraseButton.setOnClickListener { receivable?.let(onPhrase) }
        visibility = VISIBLE
    }

    fun setAvailability(label: String?) {
        availability.text = label.orEmpty()
        appTextColor(availability) { AppColors.muted }
        availability.visibility = if (label.isNullOrBlank()) GONE else VISIBLE
    }

    fun showError(message: String) {
        summary.text = message
        summary.setTextColor(0xFFA61B1B.toInt())
        receiveButton.visibility = GONE
        phraseButton.visibility = GONE
        visibility = VISIBLE
    }

    fun clear() {
        summary.text = ""
        receiveButton.visibility = GONE
        phraseButton.visibility = GONE
        visibility = GONE
    }
}
