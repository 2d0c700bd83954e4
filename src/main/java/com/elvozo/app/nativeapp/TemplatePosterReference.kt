/*
 * Exposes the client's templatePoster as a suspending function value that maps a template string
 * to a Bitmap.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

internal class TemplatePosterReference(
    private val receiver: NativeProfessionalMarketingClient,
) : suspend (String) -> Bitmap {
    override suspend fun invoke(template: String): Bitmap = receiver.templatePoster(template)
}
