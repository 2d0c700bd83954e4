/*
 * Validates inspiration media addresses: inspirationPath screens raw input, adds the
 * /marketing-reborn/ prefix to relative paths, then accepts only paths matching the poster or
 * video patterns for the requested kind. isManagedPath checks an already absolute path against all
 * four patterns.
 */
package com.elvozo.app.nativeapp

import kotlin.text.Regex

@Suppress("MemberVisibilityCanBePrivate")
object NativeProfessionalMarketingMediaPolicy {
  /**
   * A file slug starts with a lowercase letter or digit, followed by up to 79 lowercase letters,
   * digits or hyphens.
   */
  private val staticPoster = Regex("^/marketing-reborn/(?:official-ticket-clips|design)/[a-z0-9][a-z0-9-]{0,79}\\.(?:jpg|jpeg|png|webp)$")
  private val staticVideo = Regex("^/marketing-reborn/official-ticket-clips/[a-z0-9][a-z0-9-]{0,79}\\.mp4$")
  private val privatePoster = Regex("^/marketing-reborn/api/template-previews/[a-z0-9][a-z0-9-]{0,79}/poster\\.jpg$")
  private val privateVideo = Regex("^/marketing-reborn/api/template-previews/[a-z0-9][a-z0-9-]{0,79}/video\\.mp4$")

  fun inspirationPath(raw: String, kind: NativeMarketingInspirationMediaKind): String {
    // Before any pattern is tried, this rejects blank input, input over 180 characters, absolute
    // paths outside /marketing-reborn/, backslashes, queries, fragments, percent signs, ".." and
    // scheme or "//" forms. A failure throws IllegalArgumentException.
    require(
      raw.isNotBlank() &&
        raw.length <= 180 &&
        (!raw.startsWith("/") || raw.startsWith("/marketing-reborn/")) &&
        !raw.contains('\\') &&
        '?' !in raw &&
        '#' !in raw &&
        '%' !in raw &&
        ".." !in raw &&
        "://" !in raw &&
        !raw.startsWith("//"),
    ) {
      "灵感媒体地址无效"
    }
    // The relative "official-ticket-clips/a.mp4" becomes
    // "/marketing-reborn/official-ticket-clips/a.mp4".
    val path = if (raw.startsWith('/')) raw else "/marketing-reborn/$raw"
    when (kind) {
      NativeMarketingInspirationMediaKind.POSTER -> if (staticPoster.matches(path) || privatePoster.matches(path)) return path
      NativeMarketingInspirationMediaKind.VIDEO -> if (staticVideo.matches(path) || privateVideo.matches(path)) return path
    }
    throw IllegalArgumentException(if (kind == NativeMarketingInspirationMediaKind.POSTER) "灵感封面地址无效" else "灵感视频地址无效")
  }

  fun isManagedPath(path: String): Boolean =
    staticPoster.matches(path) || staticVideo.matches(path) || privatePoster.matches(path) || privateVideo.matches(path)
}
