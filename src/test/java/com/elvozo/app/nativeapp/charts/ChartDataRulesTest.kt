package com.elvozo.app.nativeapp.charts

import android.app.Application
import com.elvozo.app.nativeapp.NativeChartSearchData
import com.elvozo.app.nativeapp.NativeChartSearchQuery
import com.elvozo.app.nativeapp.NativeDrawRow
import com.elvozo.app.nativeapp.NativeKl8MatrixHitVerifier
import com.elvozo.app.nativeapp.NativeKl8Relation
import com.elvozo.app.nativeapp.NativeKlineData
import com.elvozo.app.nativeapp.NativeLinkedChartRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The K-line, search and KL8 rules the chart screens rest on, on draws counted by hand. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChartDataRulesTest {
    private fun digits(vararg draws: String) = draws.mapIndexed { index, draw ->
        NativeDrawRow("2025%03d".format(index + 1), "2025-01-%02d".format(index + 1), draw.map { it.toString() })
    }

    @Test
    fun klineBarsClimbOnHitsAndTheWindowsEndWhereAsked() {
        val rows = digits("123", "456", "222", "789", "012")
        val report = NativeKlineData.report(rows, "fc3d", "main", 5, 2)
        assertEquals(listOf(true, false, true, false, true), report.bars.map { it.isHit })
        // At least one 2 among three digits: 1 − 0.9³.
        assertEquals(0.271, report.hitProbability, 1e-9)
        assertEquals(4, report.sourceEndIndex)
        assertEquals(5, report.sourceSize)
        // A hit climbs by −log10 of the chance of its exact count: one 2 in 123 has 3·0.1·0.9².
        assertEquals(-kotlin.math.log10(0.243), report.bars[0].end, 1e-9)
        val window = NativeKlineData.windowEndingAt(report, 3, 2)
        assertEquals(listOf("2025003", "2025004"), window.bars.map { it.period })
        assertEquals(0.0, window.bars.first().start, 0.0)
        // The linked request cuts its three sections at the same end.
        val prepared = NativeLinkedChartRequest(rows, "fc3d", "main", 3, 3, 3, 2, 1, "above", 3, null, null).prepare()
        assertEquals(listOf("2025002", "2025003", "2025004"), prepared.kline.bars.map { it.period })
        assertEquals(listOf(1, 0, 1), prepared.omission.points.map { it.omission })
    }

    @Test
    fun recentSearchReplaysTheFollowingBarsWithTheirOwnOdds() {
        val rows = digits("123", "456", "123", "456", "123", "456")
        val report = NativeKlineData.report(rows, "fc3d", "main", 6, 2)
        val result = NativeChartSearchData.analyze(rows, report, NativeChartSearchQuery("recent", "1", rows.lastIndex))
        // The last bar is a miss; of the earlier misses (bars 1 and 3), both were followed by a hit.
        assertEquals(listOf(2, 4), result.indices)
        assertEquals(1.0, result.probability!!, 0.0)
        val applied = NativeChartSearchData.apply(report, result)
        assertEquals(2, applied.window)
        assertEquals(listOf("2025003", "2025005"), applied.historyBars.map { it.period })
        assertEquals(applied.bars.first().end, applied.bars[1].start, 0.0)
    }

    @Test
    fun kl8BacktestPaysTheOfficialPrizesPerDrawAndInTotal() {
        val hit = NativeDrawRow("2025001", "2025-01-01", ((1..4) + (61..76)).map { it.toString() })
        val miss = NativeDrawRow("2025002", "2025-01-02", (41..60).map { it.toString() })
        val summary = NativeKl8MatrixHitVerifier.backtest(1..6, 5, listOf(hit, miss), 10)
        // 4 of the 6 drawn: C(4,4)·C(2,1) = 2 bets win 20, C(4,3)·C(2,2) = 4 bets win 3; 6 bets cost 12.
        assertEquals(2, summary.periodCount)
        assertEquals(52.0, summary.fixedPrize, 0.0)
        assertEquals(24.0, summary.investment, 0.0)
        assertEquals(listOf(40.0, -12.0), summary.periodEntries.map { it.fixedProfit })
        assertEquals(28.0, summary.periodEntries.last().cumulativeFixedProfit, 0.0)
        assertEquals(6L, summary.entries.first().second.betCount)
    }

    @Test
    fun kl8RelationFollowsTheCoreIntoConsecutiveDraws() {
        fun draw(period: String, first: Int) = NativeDrawRow(period, "", (first until first + 20).map { it.toString() })
        val model = NativeKl8Relation.build(listOf(draw("2025001", 1), draw("2025002", 30), draw("2025003", 1)), setOf(1), 1)
        assertEquals(2, model.matches)
        assertEquals(listOf(0 to 1), model.records.map { it.triggerIndex to it.targetIndex })
        // The last match has no next draw yet.
        assertEquals(1, model.pending)
        assertEquals(1.0, model.ranking.first { it.number == 30 }.rate, 0.0)
    }
}
