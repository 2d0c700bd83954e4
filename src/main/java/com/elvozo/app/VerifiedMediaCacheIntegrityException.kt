/*
 * IOException subtype that carries a message for media cache integrity failures.
 */
package com.elvozo.app

import java.io.IOException

internal class VerifiedMediaCacheIntegrityException(
    message: String
) : IOException(message)
