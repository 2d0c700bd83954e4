/*
 * Supplies option lists for the marketing form: publishing platforms, music keys with their
 * labels, and business and lottery choices narrowed by the normalized lottery version.
 */
package com.elvozo.app.nativeapp

@Suppress("MemberVisibilityCanBePrivate")
object NativeProfessionalMarketingOptions {
  val platforms: List<String> = listOf("抖音", "小红书", "快手", "视频号", "B站", "今日头条", "西瓜视频", "百度", "微博", "知乎", "公众号")

  val music: LinkedHashMap<String, String> = linkedMapOf(
    "auto" to "自动配乐",
    "bright" to "轻松欢快",
    "warm" to "温暖舒缓",
    "energetic" to "热血节奏",
    "none" to "不配乐",
  )

  /**
   * Any normalized version other than welfare, sports or dual offers only "自动匹配".
   */
  fun businessesFor(version: String?): List<String> {
    return when (LotteryVersionPolicy.normalize(version)) {
      "welfare" -> listOf("自动匹配", "福彩")
      "sports" -> listOf("自动匹配", "体彩", "竞彩")
      "dual" -> listOf("自动匹配", "福彩", "体彩", "竞彩")
      else -> listOf("自动匹配")
    }
  }

  val lotteries: List<String> = listOf(
    "自动匹配", "双色球", "快乐8", "福彩3D", "七乐彩", "刮刮乐", "超级大乐透", "排列3", "排列5",
    "七星彩", "顶呱刮", "竞彩足球", "竞彩篮球", "胜负彩", "任选九场",
  )

  /**
   * Filtering goes through business(). For example, "sports" keeps "自动匹配" (null business) and the
   * 体彩 and 竞彩 entries, and drops the 福彩 ones.
   */
  fun lotteriesFor(version: String?): List<String> = lotteries.filter { lottery ->
    when (LotteryVersionPolicy.normalize(version)) {
      "welfare" -> business(lottery) == null || business(lottery) == "福彩"
      "sports" -> business(lottery) != "福彩"
      "dual" -> true
      else -> business(lottery) == null
    }
  }

  /**
   * Returns null for "自动匹配" and for any unlisted name, and every version's filter keeps a null
   * business.
   */
  fun business(lottery: String): String? = when (lottery) {
    "胜负彩", "任选九场", "竞彩篮球", "竞彩足球" -> "竞彩"
    "排列3", "排列5", "七星彩", "顶呱刮", "超级大乐透" -> "体彩"
    "双色球", "快乐8", "福彩3D", "七乐彩", "刮刮乐" -> "福彩"
    else -> null
  }
}
