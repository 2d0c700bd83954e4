package com.elvozo.app.nativeapp

// 走势一行：期号、开奖日期、当期号码、分区走势与单元格，以及统计期的期号、日期和号码。
data class NativeDesktopTrendRow(
    val period:String,val date:String,val draw:List<Int>,val zones:Map<String,List<Int>>,val cells:List<NativeDesktopTrendCell>,val statisticsPeriod:String="",val statisticsDate:String="",val statisticsDraw:List<Int> = emptyList())
