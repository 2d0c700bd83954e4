package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Intent

/** The home screen with the conversation list; so far only how it is started (its screen is issue 6's). */
class ConversationListActivity : Activity() {
    companion object {
        fun intentForTab(activity: Activity, tab: String): Intent =
            Intent(activity, ConversationListActivity::class.java).putExtra("tab", tab)
    }
}
