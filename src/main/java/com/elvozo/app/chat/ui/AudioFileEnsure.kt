package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.MediaCache
import java.io.File

/** 确保音频消息的文件已在本地缓存 */
internal suspend fun ChatActivity.ensureAudioFile(entity: MessageEntity): File? = MediaCache.ensure(this, entity)
