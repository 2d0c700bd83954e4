/*
 * Turns pasted lottery ticket text for the game codes "ssq" and "fc3d" into ticket objects, then
 * counts which prize tiers the ticket's number combinations reach against a draw. Text always
 * passes through normalizeText first, so every regex can assume ASCII digits, "+", "*" and single
 * spaces. The parse methods fill NativeSsqTicket or NativeFc3dTicket, and the calculate methods
 * turn those into NativeTicketCheckResult rows of tier name, combination count and amount. The
 * only shared state is the read-only fixed-prize table.
 */
package com.elvozo.app.nativeapp

import java.io.IOException

object NativeTicketScannerData {
  /**
   * Keyed by "red hits+blue hits". Keys absent here, such as "3+0", win nothing, and the two top
   * tiers are handled inline in calculateSsq.
   */
  private val ssqFixedPrizes = mapOf(
    "5+1" to ("三等奖" to 3000L),
    "5+0" to ("四等奖" to 200L),
    "4+1" to ("四等奖" to 200L),
    "4+0" to ("五等奖" to 10L),
    "3+1" to ("五等奖" to 10L),
    "2+1" to ("六等奖" to 5L),
    "1+1" to ("六等奖" to 5L),
    "0+1" to ("六等奖" to 5L),
  )

  // Converts full-width digits and separators to ASCII and collapses whitespace.
  fun normalizeText(value: String): String {
    return value
      .map { char -> if (char in '０'..'９') (char.code - 65248).toChar() else char }
      .joinToString("")
      .replace('＋', '+')
      .replace(Regex("[＊×xX]"), "*")
      .replace(Regex("[，,、]"), " ")
      .replace(Regex("\\s+"), " ")
      .trim()
  }

  fun detectGame(value: String): String? {
    val text = normalizeText(value)
    // The first matching branch wins, so text with "排列3" and "直选" returns "fc3d" before the "pl3"
    // check is reached; null means no rule matched.
    return when {
      Regex("双色球|福利彩票.*6+1|红球|蓝球").containsMatchIn(text) -> "ssq"
      Regex("3D|排列3").containsMatchIn(text) && Regex("直选|组选").containsMatchIn(text) -> "fc3d"
      Regex("大乐透|体彩").containsMatchIn(text) && Regex("前区|后区").containsMatchIn(text) -> "dlt"
      Regex("快乐8|快乐八").containsMatchIn(text) -> "kl8"
      Regex("排列5").containsMatchIn(text) -> "pl5"
      Regex("排列3").containsMatchIn(text) -> "pl3"
      else -> null
    }
  }

  @Throws(IOException::class)
  fun parseSsqTicket(rawText: String): NativeSsqTicket {
    val ticket = normalizeText(rawText)
    // The issue is the first 20-prefixed 7 to 9 digit run before "期", reduced to its digits, or
    // empty if none is found.
    val issue = Regex("20\\d{5,7}\\s*期").find(ticket)
      ?.value
      ?.filter { it.isDigit() }
      .orEmpty()
    val drawIssue = Regex("第\\s*(20\\d{5,7})\\s*期开奖")
      .find(ticket)
      ?.groupValues
      ?.getOrNull(1)
      .orEmpty()
    // Accepts a bracketed or a bare multiplier and reads whichever group matched. "[3倍]" gives 3,
    // while "0倍" or no match gives 1.
    val multiple = Regex("(?:\\[(\\d+)\\s*倍\\]|(\\d+)\\s*倍)")
      .find(ticket)
      ?.let { match ->
        val value = match.groupValues[1].ifBlank { match.groupValues[2] }.toIntOrNull() ?: 1
        value.coerceAtLeast(1)
      } ?: 1
    val officialResult = Regex("开奖号码[:：]?\\s*([0-3]?\\d(?:\\s+[0-3]?\\d){4,8})\\s*\\+\\s*([0-1]?\\d)")
      .find(ticket)
    // Official numbers are filtered to valid ranges, deduplicated and capped at six reds and one
    // blue, and stay empty when no draw line exists.
    val drawReds = officialResult?.groupValues?.getOrNull(1)
      ?.let(::twoDigitNumbers)
      ?.filter { it.toInt() in 1..33 }
      ?.distinct()
      ?.take(6)
      .orEmpty()
    val drawBlues = officialResult?.groupValues?.getOrNull(2)
      ?.let(::twoDigitNumbers)
      ?.filter { it.toInt() in 1..16 }
      ?.distinct()
      ?.take(1)
      .orEmpty()
    // Matches the "dan~drag*blue" layout, with numbers inside each part joined by "+".
    val danTuo = Regex("(?:^|\\s)(?:①|1)?\\s*((?:\\d{2}\\+)*\\d{2})\\s*~\\s*((?:\\d{2}\\+)*\\d{2})\\s*\\*\\s*((?:\\d{2}\\+)*\\d{2})")
      .find(ticket)
    if (danTuo != null) {
      // Drag reds that repeat a dan red are dropped, so the two lists never overlap.
      val redDan = twoDigitNumbers(danTuo.groupValues[1]).filter { it.toInt() in 1..33 }.distinct()
      val redDrag = twoDigitNumbers(danTuo.groupValues[2])
        .filter { it.toInt() in 1..33 && it !in redDan }
        .distinct()
      val blues = twoDigitNumbers(danTuo.groupValues[3]).filter { it.toInt() in 1..16 }.distinct()
      // There must be 1 to 5 dan reds, at least six reds in total and at least one blue.
      if (redDan.size !in 1..5 || redDan.size + redDrag.size < 6 || blues.isEmpty()) {
        throw IllegalArgumentException("双色球胆拖号码不足：红胆1至5个，胆拖合计至少6个，蓝球至少1个")
      }
      return NativeSsqTicket(issue, drawIssue, multiple, redDan + redDrag, blues, redDan, redDrag)
    }

    // Tries "reds+blues" first, then six or more space-separated reds followed by "*" and blues. A
    // missing match throws IllegalStateException, while too few numbers throws
    // IllegalArgumentException.
    val standard = Regex("(?:^|\\s)(?:①|1|02)?\\s*((?:\\d{2}\\+)+\\d{2})\\s*\\+\\s*((?:\\d{2}\\+)*\\d{2})")
      .find(ticket)
      ?: Regex("(?:^|\\s)(?:①|1|02)?\\s*((?:\\d{2}\\s+){5,}\\d{2})\\s*\\*\\s*((?:\\d{2}\\s*){1,})")
        .find(ticket)
      ?: throw IllegalStateException("没有识别到双色球投注号码，请粘贴完整票面文字")

    val reds = twoDigitNumbers(standard.groupValues[1]).filter { it.toInt() in 1..33 }.distinct()
    val blues = twoDigitNumbers(standard.groupValues[2]).filter { it.toInt() in 1..16 }.distinct()
    if (reds.size < 6 || blues.isEmpty()) {
      throw IllegalArgumentException("双色球号码不足：红球至少6个，蓝球至少1个")
    }
    return NativeSsqTicket(issue, drawIssue, multiple, reds, blues, drawReds, drawBlues)
  }

  fun parseFc3dTicket(rawText: String): NativeFc3dTicket {
    val ticket = normalizeText(rawText)
    val issue = Regex("(?:期号|第)\\s*(\\d{7,8})\\s*期?")
      .find(ticket)
      ?.groupValues
      ?.getOrNull(1)
      .orEmpty()
    val multiple = Regex("(\\d+)\\s*倍")
      .find(ticket)
      ?.groupValues
      ?.getOrNull(1)
      ?.toIntOrNull()
      ?.coerceAtLeast(1) ?: 1
    // The specific group modes are checked before the generic one, because "组选" is a prefix of
    // both.
    val mode = when {
      ticket.contains("组选3") -> "zu3"
      ticket.contains("组选6") -> "zu6"
      ticket.contains("组选") -> "zuxuan"
      else -> "zhixuan"
    }
    // Displayed digits are two-digit blocks; only the last digit of each counts.
    val displayedDigits = Regex("(?:直选|组选[36]?|单选)[\\s:：]*((?:\\d{2}\\s*){3})")
      .find(ticket)
      ?.groupValues
      ?.getOrNull(1)
      ?.let { block ->
        Regex("\\d{2}").findAll(block).map { (it.value.toInt() % 10).toString() }.toList()
      }
      ?: Regex("(?:^|\\s)(\\d)\\s*(\\d)\\s*(\\d)(?:\\s|$)")
        .find(ticket)
        ?.let { match -> listOf(match.groupValues[1], match.groupValues[2], match.groupValues[3]) }
        .orEmpty()
    // The fallback reads three lone digits separated by whitespace. Anything other than exactly
    // three digits is rejected.
    if (displayedDigits.size != 3) {
      throw IllegalArgumentException("没有识别到福彩3D投注号码（3位数字），请粘贴完整票面文字")
    }
    return NativeFc3dTicket(issue, multiple, mode, displayedDigits)
  }

  fun calculateSsq(ticket: NativeSsqTicket, draw: NativeTicketDraw): NativeTicketCheckResult {
    // The draw must have exactly six reds and one blue.
    if (draw.reds.size != 6 || draw.blues.size != 1) {
      throw IllegalArgumentException("缺少开奖号码，无法计算中奖金额")
    }
    val redHits = ticket.reds.count { it in draw.reds }
    val blueHits = ticket.blues.count { it in draw.blues }
    // Red hit count -> number of red combinations reaching that count.
    val prizeCounts = linkedMapOf<Int, Long>()
    // Every dan-tuo combination holds all dan reds plus dragPicks drag reds. With two dan reds
    // that both hit, and six drag reds of which three hit, the loop runs over four picks. Two drag
    // hits then give C(3,2)*C(3,2)=9 combinations with four red hits.
    if (ticket.structure == "dantuo") {
      val danHits = ticket.redDan.count { it in draw.reds }
      val dragHits = ticket.redDrag.count { it in draw.reds }
      val dragPicks = 6 - ticket.redDan.size
      for (dragHitCount in 0..dragPicks) {
        val structuredWays = combinationCount(dragHits, dragHitCount) *
          combinationCount(ticket.redDrag.size - dragHits, dragPicks - dragHitCount)
        if (structuredWays > 0) {
          prizeCounts[danHits + dragHitCount] = structuredWays
        }
      }
    } else {
      // Eight reds with five hits give C(5,5)*C(3,1)=3 combinations at five hits, 15 at four and
      // 10 at three, which totals C(8,6)=28.
      for (hits in 0..minOf(6, redHits)) {
        val ways = combinationCount(redHits, hits) * combinationCount(ticket.reds.size - redHits, 6 - hits)
        if (ways > 0) prizeCounts[hits] = ways
      }
    }
    val prizes = linkedMapOf<String, NativeTicketPrizeRow>()
    for ((redHitCount, redWays) in prizeCounts) {
      // Each combination takes one blue. With three blues and a blue hit, one combination has the
      // blue hit and two do not.
      for (blueHitCount in 0..minOf(1, blueHits)) {
        val ways = combinationCount(blueHits, blueHitCount) *
          combinationCount(ticket.blues.size - blueHits, 1 - blueHitCount)
        // The top two tiers carry amount 0. Red and blue counts with no tier are skipped.
        val definition = when ("$redHitCount+$blueHitCount") {
          "6+1" -> ("一等奖" to 0L)
          "6+0" -> ("二等奖" to 0L)
          else -> ssqFixedPrizes["$redHitCount+$blueHitCount"]
        } ?: continue
        if (ways <= 0) continue
        // Tiers that share a name and amount merge into one row, such as "5+0" and "4+1".
        val key = "${definition.first}|${definition.second}"
        val previous = prizes[key]
        prizes[key] = NativeTicketPrizeRow(
          definition.first,
          (previous?.tickets ?: 0L) + ways * redWays,
          definition.second,
        )
      }
    }
    // Eight reds and two blues give 28*2=56 bets.
    val totalWays = if (ticket.structure == "dantuo") {
      combinationCount(ticket.redDrag.size, 6 - ticket.redDan.size) * ticket.blues.size
    } else {
      combinationCount(ticket.reds.size, 6) * ticket.blues.size
    }
    return NativeTicketCheckResult(
      game = "ssq",
      betCount = totalWays,
      redHits = redHits,
      blueHits = blueHits,
      rows = prizes.values.toList(),
      multiple = ticket.multiple,
    )
  }

  fun calculateFc3d(ticket: NativeFc3dTicket, drawDigits: List<String>): NativeTicketCheckResult {
    if (drawDigits.size != 3) throw IllegalArgumentException("缺少开奖号码，无法计算福彩3D中奖金额")
    // Comparing sorted digit strings tests for the same digits in any order.
    val ticketSorted = ticket.digits.sorted().joinToString("")
    val drawSorted = drawDigits.sorted().joinToString("")
    val prize = when {
      // A straight ticket wins only in the drawn order; a group ticket wins the group prize in any order.
      ticket.structure == "zhixuan" -> if (ticket.digits == drawDigits) "直选" to 1040L else null
      // Two distinct digits mean a pair, which is the 组选3 case; otherwise a matching multiset
      // falls to 组选6.
      ticketSorted == drawSorted && ticket.digits.toSet().size == 2 -> "组选3" to 346L
      ticketSorted == drawSorted -> "组选6" to 173L
      else -> null
    }
    // Always one bet, with at most one prize row.
    return NativeTicketCheckResult(
      game = "fc3d",
      betCount = 1,
      rows = prize?.let { listOf(NativeTicketPrizeRow(it.first, 1L, it.second)) }.orEmpty(),
      multiple = ticket.multiple,
      note = "固定奖金取常见值（直选1040/组选3 346/组选6 173），以官方兑奖为准",
    )
  }

  private fun twoDigitNumbers(text: String): List<String> {
    // Only 01 to 35 written with two digits and not touching other digits are matched, so a lone
    // "5" is ignored; callers narrow the range further.
    return Regex("(?<!\\d)(0[1-9]|[12]\\d|3[0-5])(?!\\d)").findAll(text).map { it.value }.toList()
  }

  /**
   * Returns 0 when total is outside 0..100 or count is outside 0..total. It uses the smaller of
   * count and total-count, and each partial product stays an exact binomial coefficient. C(8,6)
   * runs with minimum 2: 1*7/1=7, then 7*8/2=28.
   */
  private fun combinationCount(total: Int, count: Int): Long {
    if (total !in 0..100 || count !in 0..total) return 0
    val minimum = minOf(count, total - count)
    var value = 1L
    for (index in 1..minimum) value = value * (total - minimum + index) / index
    return value
  }
}
