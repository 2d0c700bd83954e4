/*
 * Asks the repository to confirm the announcement for cid and, only on success, marks the local
 * copy confirmed, redraws the bar and shows a toast.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.R

internal suspend fun ChatActivity.confirmAnnouncementAndRender() {
    if (graph.repo.confirmAnnouncement(cid)) {
        announcement = announcement?.copy(confirmed = true)
        renderAnnouncementBar()
        Toast.makeText(this, R.string.chat_announcement_confirmed, Toast.LENGTH_SHORT).show()
    }
}
