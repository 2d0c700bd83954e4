/*
 * Deletes a temporary file on the IO dispatcher and returns whether deletion succeeded.
 */
package com.elvozo.app.chat.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteTemporaryFavoriteImage(temporary: File): Boolean = withContext(Dispatchers.IO) { temporary.delete() }
