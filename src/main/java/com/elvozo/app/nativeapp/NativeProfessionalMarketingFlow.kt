/*
 * Maps screen names onto the four bottom-tab roots and their display labels; a missing or unknown
 * destination falls back to "制作".
 */
package com.elvozo.app.nativeapp

@Suppress("MemberVisibilityCanBePrivate")
object NativeProfessionalMarketingFlow {
  val rootScreens: List<String> = listOf("制作", "灵感", "任务", "我的")
  val steps: List<String> = rootScreens
  val labels: List<String> = listOf("创作", "灵感", "任务", "我的")
  val secondaryScreens: List<String> = listOf("开始创作", "模板详情", "人物声音", "素材", "制作设置")

  fun hasMobileStory(): Boolean = false

  /**
   * The label is found by index, so rootScreens and labels must keep the same length and order; a
   * non-root screen is returned unchanged.
   */
  fun label(screen: String): String = rootScreens.indexOf(screen).takeIf { it >= 0 }?.let { labels[it] } ?: screen

  /**
   * A null destination fails every check and yields "制作", so the !! below is never reached with
   * null.
   */
  fun normalize(destination: String?): String = when {
    destination == "内容" || destination == "文案" -> "开始创作"
    destination in rootScreens || destination in secondaryScreens -> destination!!
    else -> "制作"
  }

  /**
   * A secondary screen maps to the tab it opens from, e.g. "模板详情" maps to "灵感".
   */
  fun rootFor(screen: String): String = when (screen) {
    "开始创作", "制作设置", "素材", "人物声音" -> "制作"
    "模板详情" -> "灵感"
    in rootScreens -> screen
    else -> "制作"
  }

  fun stepFor(screen: String): String = rootFor(screen)
}
