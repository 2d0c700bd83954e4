package com.elvozo.app.chat.ui

import com.elvozo.app.chat.media.BundledEmojiStore
import com.elvozo.app.chat.media.CustomEmojiStore
import com.elvozo.app.chat.media.ImageCompressor

internal suspend fun prepareBundledEmojiForSend(activity: ChatActivity,
    item: BundledEmojiStore.Item,
    scope: CustomEmojiStore.Scope): ImageCompressor.Result? {
    return BundledEmojiStore.prepareForSend(activity, scope, item)
}
